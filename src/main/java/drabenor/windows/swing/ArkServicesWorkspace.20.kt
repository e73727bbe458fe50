package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JComponent
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.toJson
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController

fun showChannelCommentThread(
    parent: Component,
    controller: DesktopController,
    channel: PalConversation,
    post: PalMessage,
) {
    // The thread opens only for a channel with comments enabled and a non-blank linked chat, and
    // only for a post from that channel. Otherwise nothing is shown.
    if (!channel.commentsEnabled || channel.linkedChatId.isNullOrBlank() || post.conversationId != channel.id) return
    // A null shell means no window opens, so nothing further is built.
    val shell = workspaceReader(parent, controller, "Комментарии · ${channel.title}") ?: return
    val source = ScrollableColumn()
    source.name = "channelCommentSource"
    source.add(rawLabel(post.sender.displayName, 13, PalColors.BLUE, true))
    source.add(vGap(8))
    if (post.text.isNotBlank()) {
        source.add(threadMessageText(controller, post.toJson(), post.text))
    }
    post.poll?.let { source.add(messagePollPanel(source, controller, post)) }
    post.attachments.forEach { attachment ->
        if (attachment.mimeType.startsWith("image/") || attachment.mimeType.startsWith("video/")) {
            // Images and videos get a fixed 620x330 inline preview. Other files get a button that
            // opens a preview.
            source.add(
                MediaAttachmentPreview(
                    controller = controller,
                    attachment = attachment,
                    initialWidth = 620,
                    initialHeight = 330,
                    fixedSize = true,
                    allowDownload = post.mine || post.sender.allowContentCopy,
                ),
            )
        } else {
            source.add(
                outlinedButton(attachment.userFacingAttachmentName()) {
                    // Download follows the same rule as inline media: own post, or the sender
                    // allows content copy.
                    openAttachmentPreview(source, controller, attachment, post.mine || post.sender.allowContentCopy)
                },
            )
        }
    }
    val panel = ArkCommentThreadPanel(
        controller = controller,
        openPath = "channel:${channel.id}:${post.id}",
        sourceTitle = channel.title,
        sourceContent = source,
        channelAction = { complete -> channelCommentThreadAction(controller, channel, shell, post, complete) },
        onOpenDiscussion = { controller.openChannelDiscussion(channel) },
        closeCallback = shell::dispose,
    ).apply { border = BorderFactory.createEmptyBorder(18, 24, 18, 24) }
    shell.content.add(panel, BorderLayout.CENTER)
    // The thread loads only after the window is shown.
    shell.openAfterShown { panel.load() }
}

fun showArkCommentThread(
    parent: Component,
    controller: DesktopController,
    openPath: String,
    sourceTitle: String,
    configureLabel: String? = null,
    onConfigure: ((Component, () -> Unit) -> Unit)? = null,
) {
    val shell = workspaceReader(parent, controller, sourceTitle) ?: return
    val panel = ArkCommentThreadPanel(
        controller = controller,
        openPath = openPath,
        sourceTitle = sourceTitle,
        configureLabel = configureLabel,
        configureAction = onConfigure,
        closeCallback = shell::dispose,
    ).apply { border = BorderFactory.createEmptyBorder(18, 24, 18, 24) }
    shell.content.add(panel, BorderLayout.CENTER)
    shell.openAfterShown { panel.load() }
}

fun inlineMediaCommentsPanel(
    controller: DesktopController,
    mediaId: String,
    sourceTitle: String,
    onClose: (() -> Unit)? = null,
    onCommentCountChanged: (Int) -> Unit = {},
    sourceContent: JComponent? = null,
): ArkCommentThreadPanel = ArkCommentThreadPanel(
    controller = controller,
    openPath = mediaCommentThreadPath(mediaId),
    sourceTitle = sourceTitle,
    configureLabel = "Настроить обсуждение",
    configureAction = { parent, reload -> showMediaDiscussionDialog(parent, controller, reload) },
    ownsHeader = sourceContent == null,
    onClose = onClose,
    onCommentCountChanged = onCommentCountChanged,
    sourceContent = sourceContent,
)

fun showMediaComments(
    parent: Component,
    controller: DesktopController,
    mediaId: String,
    sourceTitle: String = "Комментарии",
) {
    // The trailing lambda is onConfigure. It receives the dialog parent and a reload callback.
    showArkCommentThread(
        parent,
        controller,
        mediaCommentThreadPath(mediaId),
        sourceTitle,
        "Настроить обсуждение",
    ) { configureParent, reload ->
        showMediaDiscussionDialog(configureParent, controller, reload)
    }
}

private fun showPlaylistManager(parent: Component, controller: DesktopController, playlists: JSONArray, onDone: () -> Unit) {
    val names = jsonObjectTitles(playlists, "name")
    val choice = UiDialogs.showInputDialog(
        parent,
        "Действие с плейлистами",
        "Плейлисты",
        javax.swing.JOptionPane.PLAIN_MESSAGE,
        null,
        arrayOf("Создать", "Переименовать", "Удалить"),
        "Создать",
        null,
    ) as? String ?: return
    // The branches match the literal option labels above, so a relabelled option needs its branch
    // renamed too.
    when (choice) {
        "Создать" -> {
            val name = promptText(parent, "Новый плейлист", "Название", "") ?: return
            controller.arkObject("/api/v1/me/media-playlists", "POST", JSONObject().put("name", name)) { response, error ->
                parent.runUi { if (error != null) errorAlert(parent, error) else onDone() }
            }
        }
        "Переименовать" -> {
            // With no playlists, rename returns without a dialog. Create stays available.
            if (names.isEmpty()) return
            val selected = UiDialogs.showInputDialog(parent, "Плейлист", "Переименовать", javax.swing.JOptionPane.PLAIN_MESSAGE, null, names.toTypedArray(), names.first()) as? String ?: return
            // The id is found by the selected title's position, so names must list titles in the
            // same order as playlists. With duplicate names, indexOf picks the first match. A
            // missing entry gives an empty id.
            val id = playlists.optJSONObject(names.indexOf(selected))?.optString("id").orEmpty()
            val name = promptText(parent, "Переименовать", "Новое название", selected) ?: return
            controller.arkObject("/api/v1/me/media-playlists/${encode(id)}", "PATCH", JSONObject().put("name", name)) { response, error ->
                parent.runUi { if (error != null) errorAlert(parent, error) else onDone() }
            }
        }
        "Удалить" -> {
            if (names.isEmpty()) return
            val selected = UiDialogs.showInputDialog(parent, "Плейлист", "Удалить", javax.swing.JOptionPane.WARNING_MESSAGE, null, names.toTypedArray(), names.first()) as? String ?: return
            val id = playlists.optJSONObject(names.indexOf(selected))?.optString("id").orEmpty()
            // Confirmation comes after selection, so cancelling leaves the playlist untouched.
            if (!confirmAction(parent, "Удалить плейлист?", "Файлы останутся в медиатеке.")) return
            controller.arkObject("/api/v1/me/media-playlists/${encode(id)}", "DELETE", JSONObject()) { response, error ->
                parent.runUi { if (error != null) errorAlert(parent, error) else onDone() }
            }
        }
    }
}

private fun showAddToPlaylist(parent: Component, controller: DesktopController, mediaId: String, playlists: JSONArray, onDone: () -> Unit) {
    val names = jsonObjectTitles(playlists, "name")
    // Adding needs at least one existing playlist, so the user is told to create one first.
    if (names.isEmpty()) {
        UiDialogs.showMessageDialog(parent, "Сначала создайте плейлист", "Плейлисты", javax.swing.JOptionPane.INFORMATION_MESSAGE)
        return
    }
    val mode = UiDialogs.showInputDialog(parent, "Что сделать с аудиозаписью?", "Плейлисты", javax.swing.JOptionPane.PLAIN_MESSAGE, null, arrayOf("Добавить", "Убрать"), "Добавить", null) as? String ?: return
    val selected = UiDialogs.showInputDialog(parent, "Выберите плейлист", mode, javax.swing.JOptionPane.PLAIN_MESSAGE, null, names.toTypedArray(), names.first()) as? String ?: return
    val id = playlists.optJSONObject(names.indexOf(selected))?.optString("id").orEmpty()
    // The chosen label drives the request, so it must equal the "Убрать" option exactly.
    val remove = mode == "Убрать"
    // Removing sends DELETE to the item path with an empty body. Adding POSTs mediaItemId to the
    // collection path.
    controller.arkObject(
        if (remove) "/api/v1/me/media-playlists/${encode(id)}/items/${encode(mediaId)}" else "/api/v1/me/media-playlists/${encode(id)}/items",
        if (remove) "DELETE" else "POST",
        if (remove) JSONObject() else JSONObject().put("mediaItemId", mediaId),
    ) { response, error -> parent.runUi { if (error != null) errorAlert(parent, error) else onDone() } }
}

fun showMediaDiscussionDialog(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    controller.arkObject("/api/v1/me/media-discussion") { response, error ->
        parent.runUi {
            if (error != null) {
                errorAlert(parent, error)
                return@runUi
            }
            // A null response with no error is read as an empty object.
            val enabled = booleanFrom(response ?: JSONObject(), "enabled")
            // The current setting is preselected, so confirming without a change sends the same
            // value back.
            val select = UiDialogs.showInputDialog(
                parent, null, "Настройка главного обсуждения",
                javax.swing.JOptionPane.PLAIN_MESSAGE, null,
                arrayOf("Комментировать могут все участники", "Только просмотр"),
                if (enabled) "Комментировать могут все участники" else "Только просмотр"
            ) as? String ?: return@runUi
            // Only the first option enables comments. Any other choice sends false.
            controller.arkObject(
                "/api/v1/me/media-discussion", "PATCH",
                JSONObject().put("enabled", select == "Комментировать могут все участники")
            ) { _, patchError ->
                parent.runUi {
                    if (patchError != null) errorAlert(parent, patchError) else onDone()
                }
            }
        }
    }
}
