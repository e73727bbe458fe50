package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import drabenor.windows.data.WindowsStartupManager
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

/**
 * Builds the settings dialog: profile, security, privacy, devices, storage, notifications,
 * services and help pages, plus the navigation column that switches between them.
 */
fun showSettingsDialog(parent: Component, controller: DesktopController, snapshot: DesktopSnapshot) {
    val dialog = secondaryDialog(parent, "Настройки ПалКонт", 1040, 760, false)
    // Without a signed-in user the dialog is built but never filled or shown. The value is a var
    // because the save callback, the ПалПара page and the controller listener all replace it, and
    // the closures below read it on each use.
    var currentUser = snapshot.session?.user ?: return

    val showSubscriptions = PalSwitch().apply {
        isSelected = currentUser.showSubscriptions
        accessibleContext.accessibleName = "Показывать мои подписки"
    }
    val profileAvatar = JLabel(userAvatarIcon(controller, currentUser, 70))
    val profileName = rawLabel(currentUser.displayName, 19, PalColors.INK, true)
    val profileStatus = label("", 14, PalColors.MUTED)
    val profileLinks = ProfileLinksEditor(currentUser.profileLinks)

    val displayName = JTextField(currentUser.displayName).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        font = palFont(15)
        putClientProperty("FlatLaf.style", "arc: 19; margin: 6,11,6,11")
    }
    val bio = JTextArea(currentUser.bio, 4, 30).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        lineWrap = true
        wrapStyleWord = true
        font = palFont(15)
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 16),
            BorderFactory.createEmptyBorder(9, 11, 9, 11),
        )
        maximumSize = Dimension(Int.MAX_VALUE, 105)
    }

    val profile = pagePanel()
    // This is lateinit because the button's own click handler has to disable it, and the handler
    // is created before the button exists.
    lateinit var saveProfile: JButton
    profile.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 78)
        add(profileAvatar)
        add(hGap(14))
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(profileName)
            add(label("@${currentUser.handle}", 13, PalColors.BLUE))
            add(
                label(
                    when (currentUser.accountTier) {
                        "premium" -> "Тариф Premium"
                        "business" -> "Тариф Business"
                        else -> "Базовый тариф"
                    },
                    14,
                    PalColors.MUTED,
                ),
            )
        })
    })
    profile.add(vGap(18))
    profile.add(AccountPhoneSettingsRow(controller, dialog.dialog))
    profile.add(vGap(8))
    profile.add(actionRow("Мои ПалЛики", Glyph.PERSON) {
        showProfileAvatarGallery(dialog.dialog, controller)
    })
    profile.add(vGap(4))
    profile.add(label("Имя", 14, PalColors.MUTED, true).apply { alignmentX = Component.LEFT_ALIGNMENT })
    profile.add(vGap(5))
    profile.add(displayName)
    profile.add(vGap(12))
    profile.add(label("О себе", 14, PalColors.MUTED, true).apply { alignmentX = Component.LEFT_ALIGNMENT })
    profile.add(vGap(5))
    profile.add(bio)
    profile.add(vGap(12))
    profile.add(profileLinks)
    profile.add(vGap(12))
    profile.add(JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        add(label("Показывать мои подписки", 14, PalColors.INK, true), BorderLayout.CENTER)
        add(showSubscriptions, BorderLayout.EAST)
    })
    profile.add(vGap(8))
    profile.add(profileStatus)
    profile.add(vGap(10))
    saveProfile = primaryButton("Сохранить профиль") {
        // The save button and the switch stay disabled until the callback runs. The callback
        // re-enables them whether the save succeeds or fails.
        saveProfile.isEnabled = false
        showSubscriptions.isEnabled = false
        profileStatus.text = "Сохраняю…"
        // The two privacy flags are taken from currentUser, not from the privacy checkboxes. That
        // keeps unsaved toggles on the privacy page from being written by a profile save.
        controller.updatePublicProfile(
            displayName = displayName.text,
            bio = bio.text,
            allowNonContactCalls = currentUser.allowNonContactCalls,
            allowContentCopy = currentUser.allowContentCopy,
            profileLinks = profileLinks.value(),
            showSubscriptions = showSubscriptions.isSelected,
        ) { ok, text ->
            saveProfile.isEnabled = true
            showSubscriptions.isEnabled = true
            profileStatus.text = text
            profileStatus.foreground = if (ok) PalColors.GREEN else PalColors.DANGER
            if (ok) {
                // Only the subscriptions flag is copied locally. The other fields arrive through
                // refresh and the controller listener.
                currentUser = currentUser.copy(showSubscriptions = showSubscriptions.isSelected)
                controller.refresh()
            }
        }
    }.apply {
        alignmentX = Component.LEFT_ALIGNMENT
        font = palFont(15)
        preferredSize = Dimension(220, 42)
        minimumSize = Dimension(160, 42)
        maximumSize = Dimension(Int.MAX_VALUE, 42)
    }
    profile.add(saveProfile)
    profile.add(vGap(8))
    profile.add(actionRow("Посмотреть мой профиль", Glyph.PERSON) {
        showUserProfileDialog(dialog.dialog, controller, currentUser)
    })
    profile.add(vGap(8))
    profile.add(actionRow("Копировать @логин", Glyph.COPY) { copyText("@${currentUser.handle}") })
    profile.add(actionRow("Выйти из аккаунта", Glyph.LOGOUT, danger = true) {
        if (confirmAction(dialog.dialog, "Выйти из ПалКонт?", "Локальный медиакэш останется на компьютере.")) {
            // The dialog is closed before logout so it is not left showing data from the ended
            // session.
            dialog.dispose()
            controller.logout()
        }
    })

    // The page gets a getter rather than a value, so it always reads the latest currentUser.
    // Changes it makes are written back through onChange.
    val palPara = createPalParaSettingsPage(
        parent = dialog.dialog,
        controller = controller,
        user = { currentUser },
        onChange = { currentUser = it },
    )

    val securityStatus = label("Проверяю состояние защиты…", 12, PalColors.MUTED)
    lateinit var configureSecurity: JButton
    lateinit var disableSecurity: JButton
    configureSecurity = actionRow("Настроить резервную почту и PIN", Glyph.LOCK) {
        showAccountSecuritySetupDialog(dialog.dialog, controller) {
            securityStatus.text = "Дополнительная защита включена"
            securityStatus.foreground = PalColors.GREEN
            configureSecurity.isVisible = false
            disableSecurity.isVisible = true
        }
    }
    // Disabled until loadAccountSecurity reports the real state. This keeps the setup flow from
    // being offered before it is known whether protection is already on.
    configureSecurity.isEnabled = false
    disableSecurity = actionRow("Отключить дополнительную защиту", Glyph.LOCK, danger = true) {
        showDisableAccountSecurityDialog(dialog.dialog, controller) {
            securityStatus.text = "Дополнительная защита пока не настроена"
            securityStatus.foreground = PalColors.MUTED
            configureSecurity.isVisible = true
            // After disabling, the configure action is re-enabled here as well, in case the
            // initial load had failed and left it disabled.
            configureSecurity.isEnabled = true
            disableSecurity.isVisible = false
        }
    }
    // Hidden until the security state is loaded. Only one of configure or disable is visible at a
    // time.
    disableSecurity.isVisible = false
    val passkeyBody = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
    }
    // The first render uses the snapshot passed in. Later renders come from the controller
    // listener.
    showSettingsDialog_renderPasskeys(
        target = passkeyBody,
        controller = controller,
        dialog = dialog,
        available = snapshot.passkeyAvailable,
        loading = snapshot.passkeysLoading,
        passkeys = snapshot.passkeys,
    )
    val security = pagePanel().apply {
        add(label("Безопасность", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Пароль, резервная почта и PIN помогают защитить вход и важные действия с аккаунтом.", 13, PalColors.MUTED, 3))
        add(vGap(16))
        add(securityStatus)
        add(vGap(12))
        add(configureSecurity)
        add(disableSecurity)
        add(actionRow("Изменить пароль", Glyph.EDIT) { showChangePasswordDialog(dialog.dialog, controller) })
        add(vGap(18))
        add(label("Passkey и Windows Hello", 15, PalColors.INK, true))
        add(vGap(6))
        add(wrapText("Passkey позволяет входить без пароля через Windows Hello или совместимый FIDO2-ключ.", 11, PalColors.MUTED, 3))
        add(vGap(8))
        add(passkeyBody)
    }

    val privacyStatus = label("", 11, PalColors.MUTED)
    val mentionModes = linkedMapOf("everyone" to "Все", "contacts" to "Мои контакты", "nobody" to "Никто")
    val externalMentions = JComboBox<String>(mentionModes.values.toTypedArray()).localizeChoices().apply {
        // A stored value that is not one of the three keys falls back to "Все".
        selectedItem = mentionModes[currentUser.externalMentions] ?: "Все"
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        alignmentX = Component.LEFT_ALIGNMENT
    }
    val globalSearch = JCheckBox("Показывать профиль в глобальном поиске", currentUser.globalSearchVisible)
    val contentCopy = JCheckBox("Разрешать копирование моих сообщений", currentUser.allowContentCopy)
    val outsideCalls = JCheckBox("Разрешать звонки не из контактов", currentUser.allowNonContactCalls)
    val privacyChecks = arrayOf(globalSearch, contentCopy, outsideCalls)

    val cacheSize = label("Подсчитываю…", 13, PalColors.MUTED)
    val storagePage = pagePanel().apply {
        add(label("Память на компьютере", 18, PalColors.INK, true))
        add(vGap(7))
        add(cacheSize)
        add(vGap(10))
        add(wrapText("Аватары, изображения, видео и аудио сохраняются на компьютере и повторно с сервера не загружаются.", 12, PalColors.MUTED, 3))
        add(vGap(18))
        add(actionRow("Открыть папку кэша", Glyph.FOLDER_OPEN, action = controller::openCacheFolder))
        add(actionRow("Очистить кэш", Glyph.DELETE_SWEEP, danger = true) {
            if (confirmAction(dialog.dialog, "Очистить медиакэш?", "Файлы можно будет снова загрузить с сервера.")) {
                controller.clearMediaCache()
                // The label shows this pending text until something reports a new size. The count
                // is only taken once, when the dialog opens.
                cacheSize.text = "Кэш очищается…"
            }
        })
        add(vGap(18))
        add(label("Данные аккаунта", 15, PalColors.INK, true))
        add(vGap(6))
        add(wrapText("Можно сохранить копию своих данных или открыть управление удалением аккаунта.", 13, PalColors.MUTED, 3))
        add(vGap(8))
        add(actionRow("Выгрузить мои данные", Glyph.DOWNLOAD) { showAccountExport(dialog.dialog, controller) })
        add(actionRow("Управление удалением аккаунта", Glyph.DELETE, danger = true) {
            showAccountDeletion(dialog.dialog, controller)
        })
    }

    val privacyPage = pagePanel().apply {
        add(label("Конфиденциальность", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Управляйте поиском профиля, копированием материалов и входящими звонками.", 12, PalColors.MUTED, 3))
        add(vGap(16))
        privacyChecks.forEach { option ->
            option.isOpaque = false
            option.font = palFont(13, true)
            option.foreground = PalColors.INK
            option.alignmentX = Component.LEFT_ALIGNMENT
            add(option)
            add(vGap(9))
        }
        add(vGap(8))
        add(label("Упоминания вне моих чатов", 13, PalColors.INK, true))
        add(vGap(6))
        add(wrapText("Кто может присылать тихие уведомления через ваш @ник в публичных группах и каналах.", 12, PalColors.MUTED, 3))
        add(vGap(6))
        add(externalMentions)
        add(vGap(10))
        add(privacyStatus)
        add(vGap(10))
        lateinit var savePrivacy: JButton
        savePrivacy = primaryButton("Сохранить конфиденциальность") {
            savePrivacy.isEnabled = false
            // The index is mapped back to a key through the insertion order of the linked map. The
            // displayed text may be localized, so it cannot be used to look up the key. The combo
            // entries and the map must stay in the same order.
            val wantedMentions = mentionModes.keys.elementAt(externalMentions.selectedIndex)
            externalMentions.isEnabled = false
            val wantedSearch = globalSearch.isSelected
            val wantedCalls = outsideCalls.isSelected
            val wantedCopy = contentCopy.isSelected
            privacyChecks.forEach { it.isEnabled = false }
            privacyStatus.text = "Сохраняю…"
            // This is computed before the request, so updateSearchVisibility is only called when
            // the checkbox differs from the stored value.
            val searchChanged = wantedSearch != currentUser.globalSearchVisible
            // Re-enables the privacy controls and shows the final result.
            fun finishPrivacy(completed: Boolean, message: String?) {
                savePrivacy.isEnabled = true
                externalMentions.isEnabled = true
                privacyChecks.forEach { it.isEnabled = true }
                privacyStatus.text = message
                privacyStatus.foreground = if (completed) PalColors.GREEN else PalColors.DANGER
            }
            // Saving runs as a chain: profile fields first, then search visibility only if it
            // changed, then mentions last. A failure at any step stops the chain and reports that
            // step's message. Every path ends in exactly one finishPrivacy call, so the controls
            // are always re-enabled.
            controller.updatePublicProfile(
                displayName = currentUser.displayName,
                bio = currentUser.bio,
                allowNonContactCalls = wantedCalls,
                allowContentCopy = wantedCopy,
            ) { ok, text ->
                val applyMentions = {
                    controller.updateExternalMentions(wantedMentions) { mentionsOk, mentionsText ->
                        finishPrivacy(
                            mentionsOk,
                            if (mentionsOk) {
                                "Настройки конфиденциальности сохранены"
                            } else {
                                "Основные параметры сохранены, но упоминания ещё не применены: $mentionsText"
                            },
                        )
                    }
                }
                if (ok && searchChanged) {
                    controller.updateGlobalSearchVisibility(wantedSearch) { searchOk, searchText ->
                        if (searchOk) applyMentions() else finishPrivacy(false, searchText)
                    }
                } else if (ok) {
                    applyMentions()
                } else {
                    finishPrivacy(false, text)
                }
            }
        }.apply {
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 42)
        }
        add(savePrivacy)
    }

    val sessionsBody = pagePanel().apply {
        border = BorderFactory.createEmptyBorder()
        add(label("Загружаю список сеансов…", 12, PalColors.MUTED))
    }
    val deviceQrImport = DeviceQrImportPanel(controller)
    val pendingDeviceApproval = PendingDeviceApprovalPanel(controller)
    val sessionsPage = pagePanel().apply {
        add(label("Устройства и сеансы", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Здесь показаны устройства, на которых выполнен вход в аккаунт. Чужой сеанс можно завершить сразу.", 12, PalColors.MUTED, 3))
        add(pendingDeviceApproval)
        add(vGap(16))
        add(deviceQrImport)
        add(vGap(16))
        add(sessionsBody)
    }

    val launchAtLogin = JCheckBox(
        "Запускать ПалКонт при входе в Windows",
        WindowsStartupManager.isEnabled(),
    ).apply {
        isOpaque = false
        font = palFont(13, true)
        foreground = PalColors.INK
    }
    val applicationStatus = label("", 11, PalColors.MUTED)
    val applicationPage = pagePanel().apply {
        add(label("Приложение", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Параметры запуска и обслуживания лёгкого Windows-клиента.", 12, PalColors.MUTED, 3))
        add(vGap(6))
        add(label("Установленная версия: 0.3.128", 12, PalColors.BLUE, true))
        add(vGap(16))
        add(label("Язык ПалКонт", 12, PalColors.MUTED, true))
        add(vGap(6))
        add(languageButton().apply { maximumSize = Dimension(Int.MAX_VALUE, 42) })
        add(vGap(16))
        add(launchAtLogin)
        launchAtLogin.addActionListener {
            // The startup change is applied as soon as the box is toggled. On failure the box is
            // flipped back to its previous state, and the error text is shown.
            WindowsStartupManager.setEnabled(launchAtLogin.isSelected).fold(
                onSuccess = {
                    applicationStatus.foreground = PalColors.GREEN
                    applicationStatus.text = if (launchAtLogin.isSelected) "Автозапуск включён" else "Автозапуск выключен"
                },
                onFailure = {
                    launchAtLogin.isSelected = !launchAtLogin.isSelected
                    applicationStatus.foreground = PalColors.DANGER
                    applicationStatus.text = it.message.orEmpty()
                },
            )
        }
        add(vGap(8))
        add(applicationStatus)
        add(vGap(12))
        add(actionRow("Проверить обновления", Glyph.REFRESH) {
            showWindowsUpdateDialog(dialog.dialog)
        })
        add(actionRow("Открыть папку кэша", Glyph.FOLDER_OPEN, action = controller::openCacheFolder))
    }

    // Preferences are read once when the dialog opens. Nothing is stored until the save button
    // writes all seven flags together.
    val storedNotifications = DesktopNotificationSettings.load()
    val allNotifications = JCheckBox("Показывать уведомления ПалКонт", storedNotifications.enabled)
    val messageNotifications = JCheckBox("Личные и групповые сообщения", storedNotifications.messages)
    val callNotifications = JCheckBox("Входящие звонки", storedNotifications.calls)
    val mailNotifications = JCheckBox("Почта ПалКонт", storedNotifications.mail)
    val channelNotifications = JCheckBox("Каналы, приглашения и предложка", storedNotifications.channels)
    val moderationNotifications = JCheckBox("Решения и обращения модерации", storedNotifications.moderation)
    val notificationPreview = JCheckBox("Показывать текст и отправителя", storedNotifications.showPreview)
    val notificationStatus = label("", 11, PalColors.MUTED)
    val notificationChildren = listOf(
        messageNotifications,
        callNotifications,
        mailNotifications,
        channelNotifications,
        moderationNotifications,
        notificationPreview,
    )
    val notificationsPage = pagePanel().apply {
        add(label("Уведомления", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("ПалКонт работает через область уведомлений Windows. Здесь можно отдельно управлять сообщениями, звонками, почтой, каналами и модерацией.", 12, PalColors.MUTED, 4))
        add(vGap(16))
        (listOf(allNotifications) + notificationChildren).forEach { option ->
            option.isOpaque = false
            option.font = palFont(13, option == allNotifications)
            option.foreground = PalColors.INK
            option.alignmentX = Component.LEFT_ALIGNMENT
            add(option)
            add(vGap(if (option == allNotifications) 13 else 8))
        }
        allNotifications.addActionListener {
            showSettingsDialog_updateNotificationControls(notificationChildren, allNotifications)
        }
        // This applies the master checkbox's initial state to the child options. The listener
        // above only covers later clicks.
        showSettingsDialog_updateNotificationControls(notificationChildren, allNotifications)
        add(vGap(6))
        val saveNotificationsButton = primaryButton("Сохранить уведомления") {
            // Child values are saved as they are even when the master switch is off, so they come
            // back unchanged when it is turned on again.
            DesktopNotificationSettings.save(
                DesktopNotificationPreferences(
                    enabled = allNotifications.isSelected,
                    messages = messageNotifications.isSelected,
                    calls = callNotifications.isSelected,
                    mail = mailNotifications.isSelected,
                    channels = channelNotifications.isSelected,
                    moderation = moderationNotifications.isSelected,
                    showPreview = notificationPreview.isSelected,
                ),
            )
            notificationStatus.foreground = PalColors.GREEN
            notificationStatus.text = "Настройки уведомлений сохранены"
        }.apply {
            maximumSize = Dimension(Int.MAX_VALUE, 42)
        }
        add(saveNotificationsButton)
        add(vGap(8))
        add(notificationStatus)
        add(vGap(14))
        add(actionRow("Открыть уведомления Windows", Glyph.EXTERNAL) {
            openWindowsNotificationSettings(dialog.dialog)
        })
    }

    val appearance = DesktopAppearancePanel(
        dialog.dialog,
        { showProfileAssetsAction(dialog.dialog, controller) },
        if (currentUser.accountTier == "business") {
            {
                // The dialog is disposed first, so the store profile opens against the main
                // window's component.
                dialog.dispose()
                controller.selectDestination(RootDestination.STORES)
                showOwnStoreProfileAction(parent, controller)
            }
        } else {
            null
        },
        controller,
    )

    val servicesPage = pagePanel().apply {
        add(label("Возможности аккаунта", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Тарифы, промокоды, покупки и помощь с аккаунтом.", 12, PalColors.MUTED, 4))
        add(vGap(16))
        add(actionRow("Тарифы Premium и Business", Glyph.STAR) {
            showTariffsDialog(dialog.dialog, controller)
        })
        add(actionRow("Активировать промокод", Glyph.STAR) {
            showPromoRedeem(dialog.dialog, controller) { controller.refresh() }
        })
        add(actionRow("Магазин, корзина и покупки", Glyph.STORE) {
            dialog.dispose()
            controller.selectDestination(RootDestination.STORES)
        })
        add(actionRow("Подать апелляцию", Glyph.GAVEL) {
            showModerationAppeal(dialog.dialog, controller) { controller.refresh() }
        })
        add(actionRow("Экспорт данных", Glyph.DOWNLOAD) {
            showAccountExport(dialog.dialog, controller)
        })
        add(actionRow("Удалить аккаунт", Glyph.DELETE, danger = true) {
            showAccountDeletion(dialog.dialog, controller)
        })
        add(vGap(20))
        add(label("Внешние сервисы", 15, PalColors.INK, true))
        add(vGap(6))
        add(wrapText("В действующей версии внешние аккаунты не подключены. ПалКонт не запрашивает их пароли и не получает данные без отдельного разрешения пользователя.", 11, PalColors.MUTED, 4))
    }

    val documents = createLegalDocumentsPage { url -> openExternalPage(dialog.dialog, url) }
    val helpPage = pagePanel().apply {
        add(label("Помощь и поддержка", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Кратко опишите проблему, укажите дату и раздел приложения. Не отправляйте пароль, коды подтверждения и лишние персональные данные.", 12, PalColors.MUTED, 4))
        add(vGap(16))
        add(actionRow("Чат ПалКонт: @support", Glyph.CHAT) {
            // The dialog closes only if the support chat actually opened. On failure the user
            // stays in settings.
            controller.openDirectByHandle("support") { ok, _ ->
                if (ok) dialog.dispose()
            }
        })
        add(actionRow("Написать по-русски", Glyph.INBOX) {
            openMailClient(dialog.dialog, "support@messenger.example", "Обращение в поддержку ПалКонт")
        })
        add(actionRow("Официальная страница поддержки", Glyph.EXTERNAL) {
            openExternalPage(dialog.dialog, "https://messenger.example/support/")
        })
        add(vGap(20))
        add(label("Принцип ПалКонт", 15, PalColors.GREEN, true))
        add(vGap(6))
        add(wrapText("Сервис коммуникаций предназначен для законного общения, дружбы и созидания. Безопасность и уважение к другим участникам обязательны во всех пространствах ПалКонт.", 12, PalColors.INK, 4))
    }
    // The cache size is filled in asynchronously and replaces the "Подсчитываю…" placeholder.
    controller.cacheSummary { (bytes, files) ->
        cacheSize.text = "${formatBytes(bytes)} · $files ${pluralRu(files, "файл", "файла", "файлов")}"
    }

    val aboutPage = pagePanel().apply {
        val logoLabel = JLabel(loadFullBrandLogo(170)).apply {
            alignmentX = Component.LEFT_ALIGNMENT
        }
        add(logoLabel)
        add(vGap(18))
        add(label("ПалКонт для Windows 0.3.128", 17, PalColors.INK, true))
        add(vGap(7))
        add(label(snapshot.transportState.detail, 12, if (snapshot.liveConnected) PalColors.GREEN else PalColors.MUTED))
        add(vGap(14))
        add(wrapText("Сообщения, звонки и общие материалы ПалКонт на компьютере.", 13, PalColors.MUTED, 3))
        add(vGap(18))
        add(createOwnerInformation { showThirdPartyLicenses(dialog.dialog) })
        add(vGap(16))
        add(label("Язык ПалКонт", 12, PalColors.INK, true))
        add(vGap(4))
        add(rawLabel(DesktopI18n.language.nativeName, 12, PalColors.MUTED))
    }

    val reports = LazyReportsSettingsPage(controller)

    val telegramPage = pagePanel().apply {
        add(actionRow("Перенос из Telegram", Glyph.ARCHIVE) {
            showTelegramImportDialog(dialog.dialog, controller)
        })
    }

    val destinations = listOf(
        SettingsDestination("profile", "Профиль", "Имя, аватар и аккаунт", Glyph.PERSON, "Аккаунт", profile),
        SettingsDestination("palpara", "ПалПара", "Анкета и публикация 18+", Glyph.PEOPLE, "Аккаунт", palPara),
        SettingsDestination("security", "Безопасность", "Пароль, PIN и почта", Glyph.LOCK, "Аккаунт", security),
        SettingsDestination("privacy", "Конфиденциальность", "Видимость и звонки", Glyph.VISIBILITY, "Аккаунт", privacyPage),
        SettingsDestination("devices", "Устройства", "Активные сеансы", Glyph.MANAGE_ACCOUNTS, "Аккаунт", sessionsPage),
        SettingsDestination("notifications", "Уведомления", "Сообщения и звонки", Glyph.NOTIFICATIONS, "Приложение", notificationsPage),
        SettingsDestination("storage", "Данные и хранилище", "Кеш, экспорт, удаление", Glyph.ARCHIVE, "Приложение", storagePage),
        SettingsDestination("telegram-import", "Перенос из Telegram", "Публикации, каналы и группы", Glyph.ARCHIVE, "Приложение", telegramPage),
        SettingsDestination("appearance", "Оформление и темы", "Шапка, фон, цвета и свои эмодзи", Glyph.MEDIA, "Приложение", appearance),
        SettingsDestination("application", "Windows-клиент", "Язык, запуск, обновления", Glyph.SETTINGS, "Приложение", applicationPage),
        SettingsDestination("services", "Возможности", "Тариф, кошелёк, жалобы", Glyph.STAR, "Сервисы", servicesPage),
        SettingsDestination("reports", "Жалобы и решения", "Статусы и обжалование", Glyph.GAVEL, "Сервисы", reports),
        SettingsDestination("documents", "Документы", "Соглашения и правила", Glyph.FILE, "Помощь", documents),
        SettingsDestination("help", "Помощь", "Чат и обращения", Glyph.CHAT, "Помощь", helpPage),
        SettingsDestination("about", "О ПалКонт", "Версия и состояние", Glyph.INFO, "Помощь", aboutPage),
    )
    val pageLayout = CardLayout()
    val pageCards = JPanel(pageLayout).apply { background = PalColors.SURFACE }
    // Destination keys double as CardLayout card names, so each key must be unique.
    destinations.forEach { destination ->
        // The reports page scrolls on its own; every other page gets wrapped.
        val page = if (destination.key == "reports") destination.content else settingsScroll(destination.content)
        pageCards.add(page, destination.key)
    }

    val navigationButtons = linkedMapOf<SettingsDestination, JButton>()
    val navigationBody = JPanel().apply {
        background = PalColors.BACKGROUND
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(20, 14, 22, 14)
    }
    navigationBody.add(label("НАСТРОЙКИ", 10, PalColors.BLUE, true).apply {
        border = BorderFactory.createEmptyBorder(0, 10, 0, 0)
    })
    navigationBody.add(vGap(5))
    navigationBody.add(label("ПалКонт", 23, PalColors.INK, true).apply {
        border = BorderFactory.createEmptyBorder(0, 10, 0, 0)
    })
    navigationBody.add(vGap(18))
    // A group header is added whenever the group differs from the previous entry. Each group's
    // destinations must therefore stay contiguous in the list, or the header will repeat.
    var currentGroup = ""
    destinations.forEach { destination ->
        if (destination.group != currentGroup) {
            // No gap is added before the first header, since currentGroup starts empty.
            if (currentGroup.isNotEmpty()) navigationBody.add(vGap(12))
            currentGroup = destination.group
            navigationBody.add(label(destination.group, 10, PalColors.MUTED, true).apply {
                border = BorderFactory.createEmptyBorder(0, 10, 4, 0)
            })
        }
        val button = settingsNavigationButton(destination)
        navigationButtons[destination] = button
        navigationBody.add(button)
        navigationBody.add(vGap(3))
    }
    navigationBody.add(Box.createVerticalGlue())

    // Leaving the reports page returns to the services page, not to the page that was open before
    // it.
    reports.onBack = {
        showSettingsDialog_selectSettings(
            reports,
            appearance,
            pageLayout,
            pageCards,
            navigationButtons,
            destinations.first { it.key == "services" },
        )
    }
    // Finishing in the appearance panel also lands on the services page.
    appearance.onDone = {
        showSettingsDialog_selectSettings(
            reports,
            appearance,
            pageLayout,
            pageCards,
            navigationButtons,
            destinations.first { it.key == "services" },
        )
    }
    navigationButtons.forEach { (destination, button) ->
        button.addActionListener {
            showSettingsDialog_selectSettings(
                reports,
                appearance,
                pageLayout,
                pageCards,
                navigationButtons,
                destination,
            )
        }
    }
    val navigationScroll = JScrollPane(navigationBody).apply {
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, PalColors.LINE)
        viewport.background = PalColors.BACKGROUND
        // With horizontal scrolling disabled, long navigation labels have to fit the fixed column
        // width.
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBar.unitIncrement = 18
        // The width is fixed at 270. A height of zero leaves the vertical size to BorderLayout.
        preferredSize = Dimension(270, 0)
    }

    dialog.content.add(navigationScroll, BorderLayout.WEST)
    dialog.content.add(pageCards, BorderLayout.CENTER)
    // The dialog opens on the first destination in the list, the profile page.
    showSettingsDialog_selectSettings(
        reports,
        appearance,
        pageLayout,
        pageCards,
        navigationButtons,
        destinations.first(),
    )
    // The listener may fire off the Swing thread. Displayability is checked before queuing and
    // again on the EDT, because the dialog can close in between.
    val settingsSubscription: AutoCloseable = controller.addListener { latest ->
        if (!dialog.dialog.isDisplayable) return@addListener
        SwingUtilities.invokeLater {
            if (dialog.dialog.isDisplayable) {
                // A snapshot without a session leaves the last known user in place rather than
                // clearing it.
                latest.session?.user?.let { currentUser = it }
                // Only the avatar, the header name and the passkeys are refreshed. The editable
                // name and bio fields keep whatever the user is typing.
                profileAvatar.icon = userAvatarIcon(controller, currentUser, 70)
                profileName.text = currentUser.displayName
                showSettingsDialog_renderPasskeys(
                    target = passkeyBody,
                    controller = controller,
                    dialog = dialog,
                    available = latest.passkeyAvailable,
                    loading = latest.passkeysLoading,
                    passkeys = latest.passkeys,
                )
            }
        }
    }
    // Disposing the dialog fires windowClosed. This is the only place the controller subscription
    // and the panels that hold their own resources are released.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            settingsSubscription.close()
            deviceQrImport.close()
            pendingDeviceApproval.close()
            reports.close()
            appearance.close()
        }
    })
    // Loads start only after the dialog is visible. Each callback re-checks displayability so a
    // late reply does not touch a closed dialog.
    dialog.openAfterShown {
        controller.loadAccountSecurity { status, error ->
            if (!dialog.dialog.isDisplayable) return@loadAccountSecurity
            // A null status means the load failed. The configure button stays disabled and both
            // security actions keep their current visibility.
            if (status == null) {
                securityStatus.text = error.orEmpty()
                securityStatus.foreground = PalColors.DANGER
                return@loadAccountSecurity
            }
            val enabled = status.enabled
            securityStatus.text = if (enabled) {
                "Дополнительная защита включена"
            } else {
                "Дополнительная защита пока не настроена"
            }
            securityStatus.foreground = if (enabled) PalColors.GREEN else PalColors.MUTED
            configureSecurity.isEnabled = true
            configureSecurity.isVisible = !enabled
            disableSecurity.isVisible = enabled
        }
        controller.loadDeviceSessions { sessions, error ->
            if (!dialog.dialog.isDisplayable) return@loadDeviceSessions
            // The loading placeholder is removed along with any earlier rows. A failed load shows
            // the error text in their place.
            sessionsBody.removeAll()
            if (sessions == null) {
                sessionsBody.add(label(error.orEmpty(), 12, PalColors.DANGER))
            } else {
                sessions.forEach { session ->
                    sessionsBody.add(rawLabel(session.toString(), 12, PalColors.INK))
                    sessionsBody.add(vGap(6))
                }
            }
            // Children were changed after layout, so revalidate and repaint are needed for the new
            // rows to appear.
            sessionsBody.revalidate()
            sessionsBody.repaint()
        }
        // The result reaches the page through the controller listener, which re-renders
        // passkeyBody.
        controller.refreshPasskeys()
    }
}
