/*
 * Builds and shows the settings dialog: a left navigation column switches a CardLayout of pages
 * for account, PalPara dating profile, security, notifications, appearance and reports. Every page
 * is built once before the dialog appears, and selectSettings only changes which card is visible
 * and how the navigation buttons are styled. After the pages are built, the dialog subscribes to
 * controller snapshot updates and starts async loads for security status, device sessions and
 * passkeys. Each callback returns early once the dialog is no longer displayable. The private
 * helpers at the end form a callback chain (search visibility, then external mentions, then a
 * finish step) that updates its status labels only while the dialog is open under the same session
 * token.
 */
package drabenor.windows.swing

import kotlin.jvm.internal.Ref
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalParaValidation
import drabenor.windows.model.PalPasskey
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

/**
 * initialDestination is matched against destination keys. A null or unknown key falls back to the
 * first destination, so "security" opens the security page and "nope" opens the account page.
 */
fun showSettingsDialog(
    owner: Window,
    controller: DesktopController,
    initialUser: PalUser,
    initialDestination: String? = null
) {
    val dialog = SecondaryDialog(
        owner,
        "Настройки",
        720,
        560,
        minWidth = 560,
        minHeight = 420
    )
    dialog.welcome.isVisible = false
    val body = dialog.body
    // X_AXIS puts the navigation scroll pane and the page cards side by side. The navigation is
    // added here and pageCards only at the end of setup, and that order puts the navigation on the
    // left.
    body.layout = BoxLayout(body, BoxLayout.X_AXIS)
    body.background = PalColors.PANEL
    // This snapshot is read once. Its session token is the reference the controller listener
    // compares against to notice a logout or an account switch.
    val snapshot = controller.snapshot
    // currentUser is shared by the PalPara callback and the controller listener, which both
    // replace it. The account destination description below reads it only once, at construction.
    var currentUser = snapshot.session?.user ?: initialUser
    val onUserUpdated: (PalUser) -> Unit = { currentUser = it }
    // The list order is the navigation order, and the first entry is both the fallback page and
    // the target of every onBack. Each key must equal a card name added to pageCards, or
    // CardLayout.show finds no card and leaves the current page showing.
    val destinations = listOf(
        SettingsDestination("account", "Аккаунт", "@ ${currentUser.username}", Glyph.PERSON),
        SettingsDestination("paypal", "ПалПара", "анкета для знакомств", Glyph.HEART),
        SettingsDestination("security", "Защита аккаунта", "вход и сессии", Glyph.LOCK),
        SettingsDestination("notifications", "Уведомления", "только официальные события", Glyph.BELL),
        SettingsDestination("appearance", "Тема оформления", "интерфейс мессенджера", Glyph.SETTINGS),
        SettingsDestination("reports", "Репорты", "масштабируемые группы", Glyph.SHIELD)
    )
    // Левая колонка настроек фиксирована по горизонтали и получает
    // отдельную область прокрутки, если вертикальное место закончится.
    val nav = rawPanel()
    nav.layout = BoxLayout(nav, BoxLayout.Y_AXIS)
    nav.border = BorderFactory.createEmptyBorder(14, 10, 14, 8)
    nav.add(rawLabel("Настройки", 17, PalColors.INK, true))
    nav.add(vGap(2))
    nav.add(label("разделы", 11, PalColors.MUTED))
    nav.add(vGap(10))
    // Insertion order is kept so that selectSettings restyles the buttons in the same order as the
    // destinations. The map is filled by the button loop further down.
    val navigationButtons = LinkedHashMap<SettingsDestination, JButton>()
    val navScroll = JScrollPane(nav)
    navScroll.border = BorderFactory.createMatteBorder(0, 0, 0, 1, PalColors.LINE)
    navScroll.background = PalColors.NAV
    navScroll.viewport.background = PalColors.NAV
    navScroll.verticalScrollBar.unitIncrement = 16
    // The maximum width is capped while the maximum height is unbounded, so the horizontal
    // BoxLayout hands extra width to pageCards and lets the column grow only vertically.
    navScroll.preferredSize = Dimension(248, 520)
    navScroll.minimumSize = Dimension(224, 240)
    navScroll.maximumSize = Dimension(272, Int.MAX_VALUE)
    body.add(navScroll)
    val pageLayout = CardLayout()
    val pageCards = JPanel(pageLayout)
    pageCards.isOpaque = false

    val accountPanel = rawPanel()
    accountPanel.layout = BoxLayout(accountPanel, BoxLayout.Y_AXIS)
    accountPanel.border = BorderFactory.createEmptyBorder(18, 18, 18, 18)
    val profileAvatar = JLabel(userAvatarIcon(controller, currentUser, 70))
    profileAvatar.alignmentX = Component.LEFT_ALIGNMENT
    accountPanel.add(profileAvatar)
    accountPanel.add(vGap(10))
    val profileName = label(currentUser.displayName, 16, PalColors.INK, true)
    profileName.alignmentX = Component.LEFT_ALIGNMENT
    accountPanel.add(profileName)
    accountPanel.add(label("@ ${currentUser.username}", 11, PalColors.MUTED))
    accountPanel.add(vGap(16))
    // The dialog closes only when logout reports success. On failure it stays open, and the error
    // value is ignored.
    accountPanel.add(actionRow("Выйти из аккаунта", Glyph.PERSON) {
        controller.logout { success, _ ->
            if (success) {
                dialog.dispose()
            }
        }
    })
    accountPanel.add(Box.createVerticalGlue())

    val securityPanel = rawPanel()
    securityPanel.layout = BoxLayout(securityPanel, BoxLayout.Y_AXIS)
    securityPanel.border = BorderFactory.createEmptyBorder(18, 18, 18, 18)
    securityPanel.add(rawLabel("Защита аккаунта", 16, PalColors.INK, true))
    securityPanel.add(label(
        "Резервная почта, PIN-код и сессии приложения", 11,
        PalColors.MUTED))
    securityPanel.add(vGap(16))
    val securityCard = rawPanel()
    securityCard.layout = BoxLayout(securityCard, BoxLayout.Y_AXIS)
    securityCard.border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 18),
        BorderFactory.createEmptyBorder(14, 14, 14, 14))
    securityCard.alignmentX = Component.LEFT_ALIGNMENT
    val securityStatus = label("Загрузка защиты аккаунта…", 11, PalColors.MUTED)
    securityStatus.alignmentX = Component.LEFT_ALIGNMENT
    securityCard.add(securityStatus)
    securityCard.add(vGap(12))
    // These are lateinit because each button is assigned inside an also block while it is added.
    // The loadAccountSecurity callback reads them, and it is registered only after both
    // assignments have run.
    lateinit var configureSecurity: JButton
    lateinit var disableSecurity: JButton
    val securityActions = rawPanel()
    securityActions.layout = FlowLayout(FlowLayout.LEFT, 8, 0)
    securityActions.alignmentX = Component.LEFT_ALIGNMENT
    securityActions.add(actionButton(
        "Настроить защиту", PalColors.BLUE, Color.WHITE, {
            controller.beginSecurityOnboarding(dialog.dialog)
        }).also { configureSecurity = it })
    // Disabling protection first asks for the current password in a modal confirm dialog. Nothing
    // is sent unless the user presses OK.
    securityActions.add(actionButton("Отключить защиту", Color.WHITE, PalColors.DANGER, {
        val password = JPasswordField()
        val body = rawPanel()
        body.layout = BoxLayout(body, BoxLayout.Y_AXIS)
        body.add(label("Введите текущий пароль", 12, PalColors.INK, true))
        body.add(vGap(7))
        password.preferredSize = Dimension(300, 40)
        body.add(password)
        val choice = UiDialogs.showConfirmDialog(
            dialog.dialog,
            body,
            "Отключить защиту аккаунта",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE
        )
        if (choice == JOptionPane.OK_OPTION) {
            // The callback does nothing once the dialog is closed. The failure text is fixed, so
            // error is not shown, and success only decides between the two messages and the error
            // styling.
            controller.disableAccountSecurity(String(password.password)) { success, error ->
                if (!dialog.dialog.isDisplayable) return@disableAccountSecurity
                AppStatus.show(
                    dialog.dialog,
                    if (success) "Защита аккаунта отключена" else "Проверка пароля не пройдена",
                    error = !success
                )
            }
        }
    }).also {
        it.foreground = PalColors.DANGER
        disableSecurity = it
    })
    securityCard.add(securityActions)
    securityCard.add(vGap(10))
    securityCard.add(label(
        "Сам пароль для входа остаётся на сервере. PIN-код Windows " +
        "проверяется программой и не отправляется на сервер.", 10,
        PalColors.MUTED))
    securityPanel.add(securityCard)
    securityPanel.add(vGap(16))
    securityPanel.add(rawLabel("Активные сессии", 12, PalColors.INK, true))
    securityPanel.add(vGap(8))
    val sessionsBody = rawPanel()
    sessionsBody.layout = BoxLayout(sessionsBody, BoxLayout.Y_AXIS)
    sessionsBody.alignmentX = Component.LEFT_ALIGNMENT
    // This placeholder stays until renderDeviceSessions replaces the contents in the
    // loadDeviceSessions callback.
    sessionsBody.add(label("Загрузка сеансов…", 11, PalColors.MUTED))
    securityPanel.add(sessionsBody)
    securityPanel.add(vGap(16))
    securityPanel.add(rawLabel("Passkey Windows", 12, PalColors.INK, true))
    securityPanel.add(vGap(8))
    // This container starts empty and is filled entirely by renderPasskeys.
    val passkeyBody = rawPanel()
    passkeyBody.layout = BoxLayout(passkeyBody, BoxLayout.Y_AXIS)
    passkeyBody.alignmentX = Component.LEFT_ALIGNMENT
    securityPanel.add(passkeyBody)
    securityPanel.add(Box.createVerticalGlue())
    val securityScroll = JScrollPane(securityPanel)
    securityScroll.border = BorderFactory.createEmptyBorder()
    securityScroll.background = PalColors.PANEL
    securityScroll.viewport.background = PalColors.PANEL
    securityScroll.verticalScrollBar.unitIncrement = 16

    // Clears passkeyBody and rebuilds it from the arguments, so it can be called repeatedly with
    // fresh snapshot data. loading takes precedence over available: loading=true with
    // available=false still shows the loading label. Only the available state offers creation and
    // lists the stored keys.
    fun renderPasskeys(
        available: Boolean,
        loading: Boolean,
        values: List<PalPasskey>
    ) {
        passkeyBody.removeAll()
        if (loading) {
            passkeyBody.add(label("Проверяю passkey Windows…", 12, PalColors.MUTED))
        } else if (!available) {
            passkeyBody.add(wrapText(
                "Passkey пока недоступен: требуется поддержка сервера " +
                "и актуальный Windows Hello.", 11, PalColors.MUTED, 3))
        } else {
            passkeyBody.add(actionRow("Создать passkey Windows", Glyph.LOCK) {
                controller.createPasskey(dialog.dialog)
            })
            // An empty list still keeps the create action and adds a hint line below it.
            if (values.isEmpty()) {
                passkeyBody.add(vGap(6))
                passkeyBody.add(label(
                    "Сохранённых passkey пока нет", 11, PalColors.MUTED))
            }
            for (passkey in values) {
                passkeyBody.add(vGap(6))
                val row = JPanel(BorderLayout(10, 0))
                row.isOpaque = false
                row.alignmentX = Component.LEFT_ALIGNMENT
                // The row height is capped at 54 so that BoxLayout does not stretch a row to fill
                // the spare vertical space.
                row.maximumSize = Dimension(Int.MAX_VALUE, 54)
                row.border = BorderFactory.createCompoundBorder(
                    lineBorder(PalColors.LINE, 14),
                    BorderFactory.createEmptyBorder(7, 11, 7, 7))
                val text = JPanel()
                text.isOpaque = false
                text.layout = BoxLayout(text, BoxLayout.Y_AXIS)
                text.add(rawLabel(
                    passkey.name.ifBlank { "Passkey" }, 12, PalColors.INK,
                    true))
                // A null lastUsedAt yields an empty suffix. Otherwise the first 16 characters are
                // kept and T becomes a space, so a value shaped like YYYY-MM-DDTHH:MM:SS becomes
                // YYYY-MM-DD HH:MM.
                val lastUsed =
                    passkey.lastUsedAt?.let {
                        " · использован " +
                        it.take(16).replace('T', ' ')
                    } ?: ""
                val detail =
                    "Создан " +
                    passkey.createdAt.take(16).replace('T', ' ') +
                    lastUsed
                text.add(label(detail, 10, PalColors.MUTED))
                row.add(text, BorderLayout.CENTER)
                // Deletion asks for the current password just as disabling protection does, and it
                // sends the passkey id only after OK. On failure the server error is shown, or a
                // generic word if it is null.
                row.add(flatButton("Удалить") {
                    val password = JPasswordField()
                    val body = JPanel()
                    body.isOpaque = false
                    body.layout = BoxLayout(body, BoxLayout.Y_AXIS)
                    body.add(label(
                        "Введите текущий пароль",
                        12,
                        PalColors.INK,
                        true
                    ))
                    body.add(vGap(7))
                    password.preferredSize = Dimension(300, 40)
                    body.add(password)
                    val choice = UiDialogs.showConfirmDialog(
                        dialog.dialog,
                        body,
                        "Удалить passkey",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE
                    )
                    if (choice == JOptionPane.OK_OPTION) {
                        controller.revokePasskey(
                            passkey.id,
                            String(password.password)
                        ) { success, error ->
                            if (!dialog.dialog.isDisplayable) return@revokePasskey
                            AppStatus.show(
                                dialog.dialog,
                                if (success) "Passkey удалён" else error ?: "Ошибка",
                                error = !success
                            )
                        }
                    }
                }.also { it.foreground = PalColors.DANGER }, BorderLayout.EAST)
                passkeyBody.add(row)
            }
        }
        // The children were swapped after layout, so revalidate and repaint are needed for the new
        // rows to be laid out and drawn.
        passkeyBody.revalidate()
        passkeyBody.repaint()
    }

    val notificationsPanel = rawPanel()
    notificationsPanel.layout = BoxLayout(notificationsPanel, BoxLayout.Y_AXIS)
    notificationsPanel.border = BorderFactory.createEmptyBorder(18, 18, 18, 18)
    notificationsPanel.add(label("По умолчанию спам-уведомления не отправляются", 13, PalColors.INK, true))
    notificationsPanel.add(label("Оповещения в мессенджере и настроечный режим телефона сохраняются раздельно", 10, PalColors.MUTED))
    notificationsPanel.add(vGap(14))

    // Saved values are applied to the checkboxes before any item listener is attached. That order
    // keeps the initial load from triggering saveNotificationSettings and writing the same values
    // back.
    val details = NotificationSettings.load()
    val allNotifications = JCheckBox(
        "Разрешить публикацию всех системных уведомлений за предел приложения"
    )
    allNotifications.styleCheckbox()
    val system = JCheckBox("Системное уведомление при установке ссылки")
    system.styleCheckbox()
    val combined = JCheckBox("Единый контрагент для входящих уведомлений с бэджем 4+")
    combined.styleCheckbox()
    val people = JCheckBox("Единый контрагент для людей с бэджем 4+")
    people.styleCheckbox()
    val groups = JCheckBox("Единый контрагент для групп с бэджем 4+")
    groups.styleCheckbox()
    val system5 = JCheckBox("Отображать системное уведомление")
    system5.styleCheckbox()
    notificationsPanel.add(allNotifications)
    notificationsPanel.add(vGap(8))
    val childRows = rawPanel()
    childRows.layout = BoxLayout(childRows, BoxLayout.Y_AXIS)
    childRows.border = BorderFactory.createEmptyBorder(0, 22, 0, 0)
    childRows.alignmentX = Component.LEFT_ALIGNMENT
    // This one list drives the indented layout, the enabling rule and the per-item save listeners.
    val notificationChildren = listOf(system, combined, people, groups, system5)
    for (item in notificationChildren) {
        item.alignmentX = Component.LEFT_ALIGNMENT
        childRows.add(item)
        childRows.add(vGap(4))
    }
    notificationsPanel.add(childRows)
    // The children follow the master checkbox only in enabled state. Their selections are kept and
    // still saved while they are disabled.
    fun updateNotificationControls() {
        notificationChildren.forEach { it.isEnabled = allNotifications.isSelected }
    }
    // Every change saves all six flags together. The arguments are positional, so their order must
    // match Details: all, system, aggregate (fed from combined), people, groups, system5.
    fun saveNotificationSettings() {
        NotificationSettings.save(
            NotificationSettings.Details(
                allNotifications.isSelected,
                system.isSelected,
                combined.isSelected,
                people.isSelected,
                groups.isSelected,
                system5.isSelected))
    }
    allNotifications.isSelected = details.all
    system.isSelected = details.system
    combined.isSelected = details.aggregate
    people.isSelected = details.people
    groups.isSelected = details.groups
    system5.isSelected = details.system5
    updateNotificationControls()
    allNotifications.addItemListener {
        updateNotificationControls()
        saveNotificationSettings()
    }
    for (item in notificationChildren) {
        item.addItemListener { saveNotificationSettings() }
    }

    val cacheSize = label("Размер кэша…", 11, PalColors.MUTED)
    notificationsPanel.add(vGap(8))
    notificationsPanel.add(cacheSize)

    // Destructures the size and count pair that cacheStatistics returns into one label. The text
    // is the formatted byte size, then a separator, then the file count.
    val showCacheSize: (Pair<Long, Int>) -> Unit = { (bytes, count) ->
        cacheSize.text = formatFileSize(bytes) + " · файлов: " + count
    }

    showCacheSize(controller.cacheStatistics())
    notificationsPanel.add(vGap(8))
    // The statistics are read again right after the clear call so the label shows the post-clear
    // numbers.
    notificationsPanel.add(actionRow("Очистить кэш вложений", Glyph.TRASH, true, {
        controller.clearLocalCache()
        showCacheSize(controller.cacheStatistics())
    }).also { it.alignmentX = Component.LEFT_ALIGNMENT })
    notificationsPanel.add(Box.createVerticalGlue())

    // The link callback opens external pages relative to this dialog window. onUserUpdated lets a
    // saved profile replace currentUser here.
    val paypalPanel = createPalParaSettingsPage(controller, currentUser, onUserUpdated) { url ->
        openExternalPage(dialog.dialog, url)
    }
    // Both of these pages expose isPageActive, which selectSettings toggles.
    val reports = LazyReportsSettingsPage(controller)
    val appearance = DesktopAppearancePanel()

    // Each card name here is a destination key, and that is how selectSettings finds the card to
    // show.
    pageCards.add(accountPanel, "account")
    pageCards.add(securityScroll, "security")
    pageCards.add(notificationsPanel, "notifications")
    pageCards.add(appearance, "appearance")
    pageCards.add(reports, "reports")
    pageCards.add(paypalPanel, "paypal")

    fun selectSettings(destination: SettingsDestination) {
        // Фоновая работа страниц Репортов и Темы оформления идёт,
        // только пока выбрана их страница.
        reports.isPageActive = destination.key == "reports"
        appearance.isPageActive = destination.key == "appearance"
        pageLayout.show(pageCards, destination.key)
        // Every button is restyled on each selection. Only the chosen one gets a filled content
        // area, the blue surface, the deep-blue text and palFont with selected=true.
        for ((candidate, button) in navigationButtons) {
            val selected = candidate == destination
            button.isContentAreaFilled = selected
            button.background = if (selected) PalColors.SURFACE_BLUE
            else PalColors.BACKGROUND
            button.foreground = if (selected) PalColors.DEEP_BLUE else PalColors.INK
            button.font = palFont(13, selected)
        }
        pageCards.revalidate()
        pageCards.repaint()
    }
    // Back from Reports or Appearance returns to the first destination, the account page.
    reports.onBack = { selectSettings(destinations.first()) }
    appearance.onBack = { selectSettings(destinations.first()) }
    for (destination in destinations) {
        // Каждая строка навигации имеет единый размер, иконку и описание.
        val button = JButton()
        // Each listener captures its own destination, so a click selects exactly that page.
        button.addActionListener { selectSettings(destination) }
        button.isBorderPainted = false
        button.isFocusPainted = false
        button.alignmentX = Component.LEFT_ALIGNMENT
        // Preferred and maximum sizes are both 232x54, which keeps every row the same size inside
        // the vertical BoxLayout.
        button.maximumSize = Dimension(232, 54)
        button.preferredSize = Dimension(232, 54)
        button.background = PalColors.BACKGROUND
        val row = JPanel(BorderLayout(10, 0))
        row.isOpaque = false
        row.border = BorderFactory.createEmptyBorder(7, 8, 7, 8)
        row.add(PalIconLabel(destination.glyph, 28, 18), BorderLayout.WEST)
        val text = rawPanel()
        text.layout = BoxLayout(text, BoxLayout.Y_AXIS)
        text.add(rawLabel(destination.title, 13, PalColors.INK, true))
        text.add(label(destination.description, 10, PalColors.MUTED))
        row.add(text, BorderLayout.CENTER)
        button.layout = BorderLayout()
        button.add(row, BorderLayout.CENTER)
        navigationButtons[destination] = button
        nav.add(button)
        nav.add(vGap(4))
    }
    // This selection runs before pageCards joins body. That is enough, because CardLayout.show and
    // the button styling do not depend on the panel being attached.
    selectSettings(destinations.firstOrNull { it.key == initialDestination } ?: destinations.first())
    body.add(pageCards)

    // The first render uses the snapshot taken at open. Later renders come only from the listener
    // below.
    renderPasskeys(
        snapshot.passkeyAvailable,
        snapshot.passkeysLoading,
        snapshot.passkeys)
    // Updates after close are ignored. If the session token differs from the one at open, for
    // example after a logout (token becomes null) or a sign-in as someone else, the dialog is
    // disposed. Otherwise the avatar, name and passkey list are refreshed from the update.
    controller.addListener { updated ->
        if (!dialog.dialog.isDisplayable) return@addListener
        if (updated.session?.token != snapshot.session?.token) {
            dialog.dispose()
            return@addListener
        }
        currentUser = updated.session?.user ?: currentUser
        profileAvatar.icon = userAvatarIcon(controller, currentUser, 70)
        profileName.text = currentUser.displayName
        renderPasskeys(
            updated.passkeyAvailable,
            updated.passkeysLoading,
            updated.passkeys)
    }
    // A null status puts the error, or an empty string, in danger color. Otherwise the text and
    // color depend on configured, and exactly one of the two security buttons stays visible.
    controller.loadAccountSecurity { status, error ->
        if (!dialog.dialog.isDisplayable) return@loadAccountSecurity
        if (status == null) {
            securityStatus.text = error ?: ""
            securityStatus.foreground = PalColors.DANGER
        } else {
            securityStatus.text =
                if (status.configured) {
                    // A blank secondary email is shown as a fixed confirmation word instead of an
                    // empty gap.
                    val email = status.secondaryEmail.ifBlank { "подтверждена" }
                    "Защита включена · резервная почта $email · PIN настроен"
                } else {
                    "Дополнительная защита пока не настроена"
                }
            securityStatus.foreground =
                if (status.configured) PalColors.GREEN else PalColors.MUTED
            configureSecurity.isEnabled = !status.configured
            configureSecurity.isVisible = !status.configured
            disableSecurity.isVisible = status.configured
        }
    }
    controller.loadDeviceSessions { sessions, error ->
        if (!dialog.dialog.isDisplayable) return@loadDeviceSessions
        renderDeviceSessions(sessionsBody, controller, sessions, error)
    }
    // No callback is passed here. The loaded passkeys reach the page through snapshot updates
    // handled by the listener above.
    controller.loadPasskeys()
    // The dialog is shown only after every listener and load has been started.
    dialog.showCentered()
}

/**
 * Builds the PalPara page. Publishing the profile requires consent, and the consent checkbox
 * starts checked only when the profile is enabled and its consentVersion equals the exact version
 * string compared below.
 */
private fun createPalParaSettingsPage(
    controller: DesktopController,
    user: PalUser,
    onUserUpdated: (PalUser) -> Unit,
    onOpenLink: (String) -> Unit
): JPanel {
    val initialDating = user.dating
    val page = JPanel()
    page.isOpaque = false
    page.layout = BoxLayout(page, BoxLayout.Y_AXIS)
    page.border = BorderFactory.createEmptyBorder(18, 18, 18, 18)
    page.add(rawLabel("ПалПара", 16, PalColors.INK, true))
    page.add(vGap(12))
    val enabled = JCheckBox("Показывать анкету в ПалПаре", initialDating.enabled)
    enabled.alignmentX = Component.LEFT_ALIGNMENT
    val consent = JCheckBox(
        "Я принимаю правила ПалПары",
        initialDating.enabled && initialDating.consentVersion == "1.0-2026-08-07"
    )
    consent.alignmentX = Component.LEFT_ALIGNMENT
    val publicationState = label("", 11, PalColors.MUTED)
    val status = label("", 11, PalColors.MUTED)
    // save is lateinit because refreshPublicationState reads it. The first refresh and the item
    // listeners come only after the button is assigned, and reading it earlier would throw.
    lateinit var save: JButton

    // Consent is editable only while publishing is selected. Save is enabled when hiding, or when
    // publishing with consent: enabled=true with consent=false disables it. "Published" versus
    // "will be published" compares against initialDating, which is fixed when the page is built.
    fun refreshPublicationState() {
        consent.isEnabled = enabled.isSelected
        publicationState.text = when {
            enabled.isSelected && initialDating.enabled -> "Анкета опубликована"
            enabled.isSelected -> "Анкета будет опубликована после сохранения"
            else -> "Анкета скрыта"
        }
        save.isEnabled = !enabled.isSelected || consent.isSelected
    }

    page.add(enabled)
    page.add(vGap(6))
    page.add(consent)
    page.add(flatButton("Правила ПалПары") {
        onOpenLink("https://drabenor.example/palpara/rules")
    })
    page.add(vGap(8))
    page.add(publicationState)
    page.add(vGap(12))
    // Only a Valid result goes on to the server. The button is disabled for the duration of the
    // request and re-enabled in the callback whatever the outcome.
    save = actionButton("Сохранить", PalColors.BLUE, Color.WHITE, {
        val validated = PalParaValidation.validate(initialDating, enabled.isSelected, consent.isSelected)
        if (validated !is PalParaValidation.Valid) {
            status.foreground = PalColors.DANGER
            status.text = "Проверьте анкету ПалПары"
            return@actionButton
        }
        save.isEnabled = false
        controller.updatePalParaProfile(validated.dating) { success, error, updatedUser ->
            save.isEnabled = true
            status.foreground = if (success) PalColors.GREEN else PalColors.DANGER
            status.text =
                if (success) {
                    if (validated.dating.enabled) "Анкета ПалПары опубликована"
                    else "Анкета ПалПары отключена"
                } else {
                    error ?: ""
                }
            // On success the new user goes back to the dialog and the checkboxes are resynced from
            // it. Their item listeners refresh as well, and the explicit call covers the case
            // where neither selection changed.
            if (success && updatedUser != null) {
                onUserUpdated(updatedUser)
                enabled.isSelected = updatedUser.dating.enabled
                consent.isSelected = updatedUser.dating.enabled &&
                    updatedUser.dating.consentVersion == "1.0-2026-08-07"
                refreshPublicationState()
            }
        }
    })
    page.add(save)
    page.add(vGap(8))
    page.add(status)
    page.add(Box.createVerticalGlue())
    enabled.addItemListener { refreshPublicationState() }
    consent.addItemListener { refreshPublicationState() }
    refreshPublicationState()
    return page
}

// The hoisted privacy-save chain of this older settings variant (updateGlobalSearchVisibility);
// showSettingsDialog in SecondaryDialogs.kt saves privacy inline.

private fun showSettingsDialog_lambda_3_5_0(saveProfile: Ref.ObjectRef<JButton>, showSubscriptions: PalSwitch, profileStatus: JLabel, currentUser: Ref.ObjectRef<PalUser>, controller: DesktopController, success: Boolean, error: String?) {
    // This is the completion step of a profile save. It re-enables the save button and the
    // subscriptions switch and shows the result. Only on success is the shared user replaced with
    // the session user, and that replacement is kept if the session has none.
    saveProfile.element.isEnabled = true
    showSubscriptions.isEnabled = true
    profileStatus.foreground = if (success) PalColors.GREEN else PalColors.DANGER
    profileStatus.text = if (success) "Профиль сохранён" else error.orEmpty()
    if (success) currentUser.element = controller.session?.user ?: currentUser.element
}

/**
 * This is the second step of the privacy chain. If the previous step succeeded and wantedMentions
 * differs from the current user's value, it sends the mentions update and finishes with that
 * result. Otherwise, for example with saved=true and equal values, it finishes right away with the
 * incoming result.
 */
private fun showSettingsDialog_lambda_16_1_2_finishVisibility(wantedMentions: String, currentUser: Ref.ObjectRef<PalUser>, controller: DesktopController, dialog: SecondaryDialog, snapshot: DesktopSnapshot, savePrivacy: Ref.ObjectRef<JButton>, externalMentions: JComboBox<String>, globalSearch: JCheckBox, contentCopy: JCheckBox, outsideCalls: JCheckBox, privacyStatus: JLabel, saved: Boolean, failure: String?) {
    if (saved && wantedMentions != currentUser.element.externalMentions) {
        controller.updateExternalMentions(wantedMentions) { success, error ->
            showSettingsDialog_lambda_16_1_finish(dialog, controller, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, currentUser, success, error)
        }
    } else {
        showSettingsDialog_lambda_16_1_finish(dialog, controller, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, currentUser, saved, failure)
    }
}

/**
 * This is the entry step. The visibility request is sent only when the earlier save succeeded and
 * the search setting changed. Otherwise the earlier result passes unchanged to the mentions step.
 */
private fun showSettingsDialog_lambda_16_1_2(searchChanged: Boolean, controller: DesktopController, wantedSearch: Boolean, wantedMentions: String, currentUser: Ref.ObjectRef<PalUser>, dialog: SecondaryDialog, snapshot: DesktopSnapshot, savePrivacy: Ref.ObjectRef<JButton>, externalMentions: JComboBox<String>, globalSearch: JCheckBox, contentCopy: JCheckBox, outsideCalls: JCheckBox, privacyStatus: JLabel, success: Boolean, error: String?) {
    if (success && searchChanged) {
        controller.updateGlobalSearchVisibility(wantedSearch) { visibleSaved, visibilityError ->
            showSettingsDialog_lambda_16_1_2_0(wantedMentions, currentUser, controller, dialog, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, visibleSaved, visibilityError)
        }
    } else {
        showSettingsDialog_lambda_16_1_2_finishVisibility(wantedMentions, currentUser, controller, dialog, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, success, error)
    }
}

private fun showSettingsDialog_lambda_16_1_2_0(wantedMentions: String, currentUser: Ref.ObjectRef<PalUser>, controller: DesktopController, dialog: SecondaryDialog, snapshot: DesktopSnapshot, savePrivacy: Ref.ObjectRef<JButton>, externalMentions: JComboBox<String>, globalSearch: JCheckBox, contentCopy: JCheckBox, outsideCalls: JCheckBox, privacyStatus: JLabel, visibleSaved: Boolean, visibilityError: String?) {
    // This adapts the visibility result. On success the error is dropped. On failure it is
    // replaced by a message saying that calls and copying were saved but profile visibility was
    // not, with the server error appended or nothing if it is null.
    showSettingsDialog_lambda_16_1_2_finishVisibility(wantedMentions, currentUser, controller, dialog, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, visibleSaved, if (visibleSaved) null else "Звонки и копирование сохранены. Видимость профиля не обновлена: ${visibilityError.orEmpty()}")
}

/**
 * This is the final step. It touches the controls only while the dialog is open and the session
 * token still matches the snapshot. It re-enables the save button, the mentions combo box and the
 * three checkboxes, shows the status and refreshes the shared user from the session, keeping the
 * old one if there is none.
 */
private fun showSettingsDialog_lambda_16_1_finish(dialog: SecondaryDialog, controller: DesktopController, snapshot: DesktopSnapshot, savePrivacy: Ref.ObjectRef<JButton>, externalMentions: JComboBox<String>, globalSearch: JCheckBox, contentCopy: JCheckBox, outsideCalls: JCheckBox, privacyStatus: JLabel, currentUser: Ref.ObjectRef<PalUser>, success: Boolean, error: String?) {
    if (dialog.dialog.isDisplayable && controller.session?.token == snapshot.session?.token) {
        savePrivacy.element.isEnabled = true
        externalMentions.isEnabled = true
        listOf(globalSearch, contentCopy, outsideCalls).forEach { it.isEnabled = true }
        privacyStatus.foreground = if (success) PalColors.GREEN else PalColors.DANGER
        privacyStatus.text = if (success) "Настройки сохранены" else error.orEmpty()
        currentUser.element = controller.session?.user ?: currentUser.element
    }
}
