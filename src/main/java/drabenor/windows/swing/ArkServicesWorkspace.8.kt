package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JPanel
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

class ArkServicesWorkspace(
    private val controller: DesktopController,
) : JPanel(BorderLayout()), AutoCloseable {
    private var active = true

    /**
     * Only clears the flag. Components already added to the panel are left in place.
     */
    override fun close() {
        active = false
    }

    /**
     * Fills the profile page: account header with promo, export and delete actions, avatars,
     * custom emojis, message backgrounds, background-training contributions, account protection
     * and device sessions.
     */
    private fun fillProfilePage(
        avatars: JSONArray,
        emojis: JSONArray,
        backgrounds: JSONArray,
        trainingItems: JSONArray,
        security: JSONObject?,
        sessions: JSONArray?,
        avatarPage: JSONObject,
        trainingPage: JSONObject?,
        content: JPanel,
    ) {
        val profile = JPanel(BorderLayout())
        profile.isOpaque = false
        val details = JPanel()
        details.isOpaque = false
        details.layout = BoxLayout(details, BoxLayout.Y_AXIS)
        details.add(sectionHeading(controller.session?.user?.displayName ?: "Профиль ПалКонт"))
        details.add(vGap(3))
        // With no session this reads "@ · free", because the handle falls back to empty and the
        // tier to "free".
        details.add(
            label(
                "@${controller.session?.user?.handle.orEmpty()} · " +
                    (controller.session?.user?.accountTier ?: "free"),
                12,
                PalColors.MUTED,
            ),
        )
        profile.add(details, BorderLayout.CENTER)
        val headerActions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0))
        headerActions.isOpaque = false
        headerActions.add(
            outlinedButton("Промокод") {
                showPromoRedeem(this, controller) { refresh() }
            },
        )
        headerActions.add(
            outlinedButton("Экспорт") {
                showAccountExport(this, controller)
            },
        )
        headerActions.add(
            outlinedButton("Удалить аккаунт") {
                showAccountDeletion(this, controller)
            }.apply {
                foreground = PalColors.DANGER
            },
        )
        profile.add(headerActions, BorderLayout.EAST)
        content.add(profile)

        content.add(vGap(18))
        content.add(sectionHeading("Аватары"))
        content.add(vGap(8))
        val avatarButtons = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0))
        avatarButtons.isOpaque = false
        avatarButtons.add(
            primaryButton("Загрузить аватар") {
                // Only the first chosen file is uploaded. An empty selection does nothing.
                val file = chooseFiles(this).firstOrNull() ?: return@primaryButton
                // The page is rebuilt only on success. On error the current content is left as it
                // is.
                controller.arkUpload("/api/v1/me/avatars", file) { _, error ->
                    if (error == null) refresh()
                }
            },
        )
        avatarButtons.add(
            outlinedButton("Стандартный") {
                // JSONObject.NULL keeps "avatarId" in the body as an explicit JSON null. Passing a
                // Kotlin null to put would drop the key instead of sending it.
                mutateAndRefresh("/api/v1/me/avatar", "PUT", JSONObject().put("avatarId", JSONObject.NULL))
            },
        )
        content.add(avatarButtons)
        content.add(vGap(9))
        for (index in 0 until avatars.length()) {
            val avatar = avatars.optJSONObject(index) ?: continue
            val identifier = avatar.optString("id")
            val active = avatarPage.optString("activeAvatarId") == identifier
            content.add(
                dataCard(
                    avatar.optString("name", "Аватар ${index + 1}"),
                    if (active) "Используется сейчас" else avatar.optString("mimeType"),
                    listOf(formatServerTime(avatar.optString("createdAt"))),
                    actions = listOf(
                        "Выбрать" to {
                            mutateAndRefresh(
                                "/api/v1/me/avatar",
                                "PUT",
                                JSONObject().put("avatarId", identifier),
                            )
                        },
                        "Удалить" to {
                            if (confirmAction(this, "Удалить аватар?", "Он исчезнет из галереи.")) {
                                mutateAndRefresh(
                                    "/api/v1/me/avatars/${encode(identifier)}",
                                    "DELETE",
                                    JSONObject(),
                                )
                            }
                        },
                    ),
                ),
            )
            content.add(vGap(7))
        }

        content.add(vGap(18))
        content.add(sectionHeading("Пользовательские эмодзи"))
        content.add(vGap(8))
        content.add(
            outlinedButton("Загрузить эмодзи") {
                val file = chooseFiles(this).firstOrNull() ?: return@outlinedButton
                controller.arkUpload("/api/v1/me/custom-emojis", file) { _, error ->
                    if (error == null) refresh()
                }
            }.apply {
                // Caps the button size so a layout that stretches children to their maximum size
                // cannot widen it across the whole column.
                maximumSize = java.awt.Dimension(180, 38)
            },
        )
        content.add(vGap(8))
        for (index in 0 until emojis.length()) {
            val emoji = emojis.optJSONObject(index) ?: continue
            content.add(
                dataCard(
                    emoji.optString("name", emoji.optString("shortcode", "Эмодзи")),
                    emoji.optString("shortcode"),
                    listOf(emoji.optString("packName")),
                    actions = listOf(
                        "Удалить" to {
                            // Emojis are deleted at once, without the confirmation prompt used for
                            // avatars and training items.
                            mutateAndRefresh(
                                "/api/v1/me/custom-emojis/${encode(emoji.optString("id"))}",
                                "DELETE",
                                JSONObject(),
                            )
                        },
                    ),
                ),
            )
            content.add(vGap(7))
        }

        content.add(vGap(18))
        content.add(sectionHeading("Фон сообщений"))
        content.add(vGap(8))
        content.add(
            outlinedButton("Загрузить фон") {
                val file = chooseFiles(this).firstOrNull() ?: return@outlinedButton
                controller.arkUpload("/api/v1/me/message-backgrounds", file) { _, error ->
                    if (error == null) refresh()
                }
            }.apply {
                maximumSize = java.awt.Dimension(170, 38)
            },
        )
        content.add(vGap(8))
        for (index in 0 until backgrounds.length()) {
            val background = backgrounds.optJSONObject(index) ?: continue
            val identifier = background.optString("id")
            content.add(
                dataCard(
                    background.optString("name", "Фон сообщений"),
                    background.optString("mimeType"),
                    actions = listOf(
                        "Переименовать" to {
                            val name = promptText(this, "Переименовать фон", "Название", background.optString("name"))
                            // A null result sends nothing. Any non-null text, including an empty
                            // one, is sent as the new name.
                            if (name != null) {
                                mutateAndRefresh(
                                    "/api/v1/me/message-backgrounds/${encode(identifier)}",
                                    "PUT",
                                    JSONObject().put("name", name),
                                )
                            }
                        },
                        "Удалить" to {
                            // Backgrounds are deleted at once, without a confirmation prompt.
                            mutateAndRefresh(
                                "/api/v1/me/message-backgrounds/${encode(identifier)}",
                                "DELETE",
                                JSONObject(),
                            )
                        },
                    ),
                ),
            )
            content.add(vGap(7))
        }

        content.add(vGap(18))
        content.add(sectionHeading("Улучшение замены фона"))
        content.add(vGap(5))
        content.add(
            label(
                "Только выбранные вами изображения. Звонки, сообщения и личные видео не передаются.",
                11,
                PalColors.MUTED,
            ),
        )
        content.add(vGap(8))
        content.add(
            outlinedButton("Передать изображение с согласием") {
                // A missing training page or a blank consentVersion falls back to a fixed built-in
                // version, so the dialog always receives a non-blank version. The consent text has
                // no such fallback and may be empty.
                val consentVersion = trainingPage?.optString("consentVersion").orEmpty().ifBlank {
                    "portrait-background-v1-2026-08-06"
                }
                showAiTrainingBackgroundContribution(
                    owner = this,
                    controller = controller,
                    consentVersion = consentVersion,
                    consentText = trainingPage?.optString("consentText").orEmpty(),
                ) {
                    refresh()
                }
            }.apply {
                maximumSize = java.awt.Dimension(285, 38)
            },
        )
        content.add(vGap(8))
        // Only the training section shows a placeholder when empty. The other lists simply render
        // no cards.
        if (trainingItems.length() == 0) {
            content.add(
                label(
                    "Вы ещё не передавали изображения для обучения.",
                    11,
                    PalColors.MUTED,
                ),
            )
        }
        for (index in 0 until trainingItems.length()) {
            val item = trainingItems.optJSONObject(index) ?: continue
            val identifier = item.optString("id")
            // Snake_case keys are read first, with the camelCase spelling as the fallback, so
            // either server naming is accepted. If both are absent the status is an empty string,
            // which falls through to the else branch and shows a blank status.
            val status = item.optString("review_status", item.optString("reviewStatus"))
            // Unknown statuses are shown as the raw server value rather than hidden.
            val trainingStatus = when (status) {
                "pending_review" -> "Проверяется"
                "accepted" -> "Принято"
                "rejected" -> "Отклонено"
                "withdrawn" -> "Согласие отозвано, файл удалён"
                else -> status
            }
            content.add(
                dataCard(
                    item.optString("original_name", item.optString("originalName", "Изображение")),
                    trainingStatus,
                    listOf(
                        formatFileSize(item.optLong("size_bytes", item.optLong("sizeBytes"))),
                        formatServerTime(item.optString("created_at", item.optString("createdAt"))),
                        item.optString("included_in_model_version", item.optString("includedInModelVersion")),
                    ),
                    actions = if (status in setOf("pending_review", "accepted")) {
                        listOf(
                            "Отозвать согласие" to {
                                if (
                                    confirmAction(
                                        this,
                                        "Отозвать согласие?",
                                        "ПалКонт удалит переданный файл и исключит его из будущего обучения.",
                                    )
                                ) {
                                    mutateAndRefresh(
                                        "/api/v1/me/ai-training/backgrounds/${encode(identifier)}",
                                        "DELETE",
                                        JSONObject(),
                                    )
                                }
                            },
                        )
                    } else {
                        emptyList()
                    },
                ),
            )
            content.add(vGap(7))
        }

        content.add(vGap(18))
        content.add(sectionHeading("Безопасность и устройства"))
        content.add(vGap(9))
        // A null security object, or a missing "configured" flag, reads as "Не настроена" with an
        // empty e-mail line.
        content.add(
            metricCard(
                "Защита аккаунта",
                if (security?.optBoolean("configured") == true) "Настроена" else "Не настроена",
                security?.optString("secondaryEmail").orEmpty(),
            ),
        )
        content.add(vGap(9))
        // A null session list renders no device cards and no placeholder.
        if (sessions != null) {
            for (index in 0 until sessions.length()) {
                val item = sessions.optJSONObject(index) ?: continue
                content.add(
                    dataCard(
                        item.optString("deviceName", "Устройство"),
                        "${item.optString("platform")} · " +
                            if (item.optBoolean("current")) "текущий сеанс" else "сеанс",
                        listOf(formatServerTime(item.optString("lastSeenAt"))),
                        actions = if (item.optBoolean("current")) {
                            emptyList()
                        } else {
                            listOf(
                                "Завершить" to {
                                    mutateAndRefresh(
                                        "/api/v1/me/sessions/${encode(item.optString("id"))}",
                                        "DELETE",
                                        JSONObject(),
                                    )
                                },
                            )
                        },
                    ),
                )
                content.add(vGap(7))
            }
        }
    }

}
