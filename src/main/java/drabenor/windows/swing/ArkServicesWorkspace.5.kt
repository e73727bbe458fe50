package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JPanel
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

/**
 * Swing panel for the Ark services. Network results arrive in callbacks that carry the load
 * generation captured when the load began, and every content swap passes that generation back.
 */
class ArkServicesWorkspace(
    private val controller: DesktopController,
    private val embedded: Boolean,
) : JPanel(),
    AutoCloseable {
    private val status = label("Ark", 12, PalColors.MUTED, false)
    private var mailFolder = "inbox"

    private fun loadMailPage(arkServicesWorkspace: ArkServicesWorkspace, currentGeneration: Long, mailbox: JSONObject, pageData: JSONObject?, pageError: String?) {
        if (pageData == null) {
            arkServicesWorkspace.showFailure(currentGeneration, pageError ?: "Письма недоступны")
            return
        }
        val items = pageData.optJSONArray("items") ?: JSONArray()
        arkServicesWorkspace.replaceContent(currentGeneration) { panel -> arkServicesWorkspace.buildMailContent(items, mailbox, panel) }
    }

    private fun loadMailOverview(arkServicesWorkspace: ArkServicesWorkspace, currentGeneration: Long, overview: JSONObject?, error: String?) {
        if (overview == null) {
            arkServicesWorkspace.showFailure(currentGeneration, error ?: "Почта недоступна")
            return
        }
        val mailbox = overview.optJSONObject("mailbox")
        if (mailbox == null) {
            // Without a mailbox the overview itself is rendered and no message request is made.
            arkServicesWorkspace.replaceContent(currentGeneration) { panel -> arkServicesWorkspace.buildMailOverviewContent(overview, panel) }
            return
        }
        // The message list is fetched only when the overview contains a mailbox. The folder is
        // read when the request is sent, and at most 50 messages are requested.
        arkServicesWorkspace.controller.arkObject("/api/v1/mail/messages?folder=${encode(arkServicesWorkspace.mailFolder)}&limit=50") { pageData, pageError ->
            loadMailPage(arkServicesWorkspace, currentGeneration, mailbox, pageData, pageError)
        }
    }

    private fun loadBlog(arkServicesWorkspace: ArkServicesWorkspace, panel: JPanel) {
        panel.add(
            SquadWorkspacePanel(
                arkServicesWorkspace.controller,
                !arkServicesWorkspace.embedded
            )
        )
    }

    private fun handleMutationResult(arkServicesWorkspace: ArkServicesWorkspace, navigateConversation: Boolean, result: JSONObject?, error: String?) {
        if (result == null) {
            arkServicesWorkspace.status.text = error ?: "Ошибка"
            arkServicesWorkspace.status.foreground = PalColors.DANGER
        } else if (navigateConversation) {
            // Falls back to "conversationId" when the result has no "id" key.
            val conversationId = result.optString("id", result.optString("conversationId"))
            val conversation =
                arkServicesWorkspace.controller.conversations.firstOrNull { it.id == conversationId }
            // The new conversation may not be in the controller's list yet. In that case the
            // workspace refreshes instead of closing.
            if (conversation != null) {
                arkServicesWorkspace.controller.openConversation(conversation)
                // Closes only after the conversation has been opened, so the user is never left
                // without either view.
                arkServicesWorkspace.closeWorkspace()
            } else {
                arkServicesWorkspace.refresh()
            }
        } else {
            arkServicesWorkspace.refresh()
        }
    }

    private fun buildMediaContent(arkServicesWorkspace: ArkServicesWorkspace, items: JSONArray, playlists: JSONArray, panel: JPanel) {
        val hero = JPanel(BorderLayout())
        hero.isOpaque = false
        val heroText = JPanel()
        heroText.isOpaque = false
        heroText.layout = BoxLayout(heroText, BoxLayout.Y_AXIS)
        heroText.add(arkServicesWorkspace.sectionHeading("Личная медиатека"))
        heroText.add(vGap(3))
        heroText.add(label("${items.length()} объектов · ${playlists.length()} плейлистов", 12, PalColors.MUTED))
        hero.add(heroText, BorderLayout.CENTER)
        hero.add(
            JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                add(outlinedButton("Плейлисты") {
                    showPlaylistManager(
                        arkServicesWorkspace,
                        arkServicesWorkspace.controller,
                        playlists
                    ) { arkServicesWorkspace.refresh() }
                })
                add(outlinedButton("Обсуждение") {
                    showMediaDiscussionDialog(
                        arkServicesWorkspace,
                        arkServicesWorkspace.controller
                    ) { arkServicesWorkspace.refresh() }
                })
                add(primaryButton("Загрузить") {
                    showMediaUploadDialog(
                        arkServicesWorkspace,
                        arkServicesWorkspace.controller
                    ) { arkServicesWorkspace.refresh() }
                })
            },
            BorderLayout.EAST
        )
        panel.add(hero)
        panel.add(vGap(18))
        // The placeholder appears only for an empty list. The loop below then adds nothing.
        if (items.length() == 0) panel.add(
            emptyPanel(
                "Медиатека пока пуста",
                "Загрузите фотографию, видео, аудио, книгу или документ"
            )
        )
        for (index in 0 until items.length()) {
            // Entries that are not JSON objects are skipped without leaving a gap.
            val item = items.optJSONObject(index) ?: continue
            val id = item.optString("id")
            val favorite = item.optBoolean("favorite")
            val visibility = item.optString("visibility", "private")
            val attachment = item.optJSONObject("attachment")
            panel.add(
                arkServicesWorkspace.dataCard(
                    item.optString("title", attachment?.optString("name") ?: "Медиа"),
                    "${item.optString("kind", "file")} · $visibility",
                    listOf(
                        item.optString("artist"),
                        "Комментарии: ${item.optInt("commentCount")}",
                        if (item.optBoolean("rightsConfirmed")) "Права подтверждены" else ""
                    ),
                    item.optString("caption"),
                    listOf(
                        (if (favorite) "Убрать из избранного" else "В избранное") to {
                            // Sends the inverse of the flag captured when this card was built. The
                            // refresh rebuilds the card, which keeps the button label in step with
                            // the server.
                            arkServicesWorkspace.mutateAndRefresh("/api/v1/me/media/${encode(id)}","PATCH",
                                JSONObject().put("rightsConfirmed", false).put("favorite", !favorite))
                        },
                        "Настроить" to {
                            showMediaSettingsDialog(
                                arkServicesWorkspace,
                                arkServicesWorkspace.controller,
                                item
                            ) { arkServicesWorkspace.refresh() }
                        },
                        "Комментарии" to {
                            showArkCommentThread(
                                arkServicesWorkspace,
                                arkServicesWorkspace.controller,
                                mediaCommentThreadPath(id),
                                item.optString("title", "Комментарии к медиа")
                            )
                        },
                        "В плейлист" to {
                            showAddToPlaylist(
                                arkServicesWorkspace,
                                arkServicesWorkspace.controller,
                                id,
                                playlists
                            ) { arkServicesWorkspace.refresh() }
                        },
                        "Удалить" to {
                            // Deletes only after the user confirms. The request body is an empty
                            // object.
                            if (confirmAction(
                                    arkServicesWorkspace,
                                    "Удалить медиа?",
                                    "Файл исчезнет из медиатеки."
                                )
                            ) arkServicesWorkspace.mutateAndRefresh("/api/v1/me/media/${encode(id)}", "DELETE", JSONObject())
                        },
                    ),
                ),
            )
            panel.add(vGap(9))
        }
    }

    private fun loadMediaPlaylists(page: JSONObject, arkServicesWorkspace: ArkServicesWorkspace, currentGeneration: Long, playlistPage: JSONObject?, pageError: String?) {
        // A page without "items" is treated as empty.
        val items = page.optJSONArray("items") ?: JSONArray()
        // A failed playlist request is not shown as an error. Its error is ignored and the
        // playlists become empty, so the media list still renders.
        val playlists = playlistPage?.optJSONArray("items") ?: JSONArray()
        arkServicesWorkspace.replaceContent(currentGeneration) { panel -> buildMediaContent(arkServicesWorkspace, items, playlists, panel) }
    }

    private fun loadMediaPageResult(arkServicesWorkspace: ArkServicesWorkspace, currentGeneration: Long, page: JSONObject?, error: String?) {
        if (page == null) {
            arkServicesWorkspace.showFailure(currentGeneration, error ?: "Медиатека недоступна")
            return
        }
        // Playlists are requested only after the media page succeeds, so the two requests run one
        // after the other, never in parallel.
        arkServicesWorkspace.controller.arkObject("/api/v1/me/media-playlists") { playlistPage, pageError ->
            loadMediaPlaylists(page, arkServicesWorkspace, currentGeneration, playlistPage, pageError)
        }
    }

    private fun payOrderThenRefresh(arkServicesWorkspace: ArkServicesWorkspace, order: JSONObject) {
        // optInt yields 0 when the order has no numeric "id".
        payStoreOrderWithWallet(arkServicesWorkspace, arkServicesWorkspace.controller, order.optInt("id")
        ) { arkServicesWorkspace.refresh() }
    }

    private fun handleJoinResult(arkServicesWorkspace: ArkServicesWorkspace, joined: JSONObject?, joinError: String?) {
        if (joined != null) {
            val conversationId = joined.optString("conversationId")
            val conversation =
                arkServicesWorkspace.controller.conversations.firstOrNull { it.id == conversationId }
            if (conversation != null) {
                arkServicesWorkspace.controller.openConversation(conversation)
                arkServicesWorkspace.closeWorkspace()
            } else {
                arkServicesWorkspace.refresh()
            }
        } else {
            // A failed join leaves the workspace open and reports the error in the status label.
            arkServicesWorkspace.status.text = joinError ?: "Чат недоступен"
            arkServicesWorkspace.status.foreground = PalColors.DANGER
        }
    }

}
