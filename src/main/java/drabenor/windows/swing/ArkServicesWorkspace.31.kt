/*
 * Swing dialogs that let the user edit their own store, rename or delete a playlist, add a media
 * item to a playlist and link a group chat to the media library. Each dialog collects input, sends
 * JSON to the server through controller.arkObject or controller.arkUpload, and handles the reply
 * in a callback. In every dialog onDone runs only when the server returns a value; otherwise an
 * error message is shown. The store editor chains its steps asynchronously: logo upload, then
 * cover upload, then the store update, with cleanup on any failure.
 */
package drabenor.windows.swing

import java.awt.Component
import java.io.File
import java.util.UUID
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.state.DesktopController

/**
 * Fields are prefilled with optString, so a missing key shows as an empty field. The Save listener
 * owns the whole upload-and-save chain; Cancel just disposes the dialog without touching the
 * server.
 */
private fun showOwnedStoreEditor(parent: Component, controller: DesktopController, store: JSONObject, onDone: () -> Unit) {
    val shell = SecondaryDialog(parent, "Редактировать магазин", width = 760, height = 760)
    val name = JTextField(store.optString("name"))
    val description = JTextArea(store.optString("description"), 5, 40).apply { lineWrap = true; wrapStyleWord = true }
    val phone = JTextField(store.optString("phone"))
    val website = JTextField(store.optString("websiteUrl"))
    val background = JTextField(store.optString("backgroundColor"))
    // Only groups and channels the user can manage are offered for linking, and the combos hold
    // titles, not ids.
    val managedChats = controller.conversations.filter { it.kind == "group" && it.canManage }
    val managedChannels = controller.conversations.filter { it.kind == "channel" && it.canManage }
    val chat = JComboBox(arrayOf("Не выбран") + managedChats.map { it.title })
    // If the stored linked id is not among the managed chats, the combo falls back to the "Не
    // выбран" entry, and saving then sends null for the link.
    chat.selectedItem = managedChats.firstOrNull { it.id == store.optString("linkedChatId") }?.title ?: "Не выбран"
    val channel = JComboBox(arrayOf("Не выбран") + managedChannels.map { it.title })
    channel.selectedItem = managedChannels.firstOrNull { it.id == store.optString("linkedChannelId") }?.title ?: "Не выбран"
    // Round-tripping through toString gives the draft its own JSONObject, so seller edits do not
    // change the store object passed in.
    var sellerDraft: JSONObject? = store.optJSONObject("sellerProfile")?.let { JSONObject(it.toString()) }
    var logoFile: File? = null
    var coverFile: File? = null
    val status = JLabel()
    // lateinit lets the Save listener reference its own button to disable and re-enable it.
    lateinit var save: JButton

    // Returns null when the chooser is cancelled, so the earlier logo or cover choice is kept.
    fun chooseImage(): File? = JFileChooser().takeIf { it.showOpenDialog(shell) == JFileChooser.APPROVE_OPTION }?.selectedFile

    val content = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    listOf("Название" to name, "Описание" to description, "Телефон" to phone, "Сайт" to website,
        "Цвет фона" to background, "Чат магазина" to chat, "Канал витрины" to channel).forEach { (label, component) ->
        content.add(JLabel(label)); content.add(component)
    }
    content.add(JButton("Логотип…").apply { addActionListener { chooseImage()?.let { logoFile = it } } })
    content.add(JButton("Обложка…").apply { addActionListener { chooseImage()?.let { coverFile = it } } })
    // The seller dialog's result replaces the whole draft, which is sent as sellerProfile on save.
    content.add(JButton("Продажа").apply { addActionListener { SellerProductEditorDialog(shell, sellerDraft) { sellerDraft = it } } })
    content.add(JButton("Отмена").apply { addActionListener { shell.dispose() } })

    save = JButton("Сохранить").apply {
        addActionListener {
            // The button stays disabled while the asynchronous chain runs and is re-enabled only
            // by finishWithError; on success the dialog is disposed instead.
            save.isEnabled = false
            status.foreground = PalColors.MUTED
            // prepareStoreImage produces the files that are uploaded; they are deleted on both the
            // failure and success paths.
            val preparedLogo = logoFile?.let(::prepareStoreImage)
            val preparedCover = coverFile?.let(::prepareStoreImage)
            // Collects ids of attachments already uploaded in this save so a later failure can
            // delete them.
            val uploadedIds = mutableListOf<String>()

            fun finishWithError(message: String) {
                preparedLogo?.delete()
                preparedCover?.delete()
                // Attachments uploaded before the failure are removed again.
                uploadedIds.forEach { attachmentId ->
                    controller.arkObject("/api/v1/attachments/${encode(attachmentId)}", "DELETE", JSONObject()) { _, _ -> }
                }
                save.isEnabled = true
                status.foreground = PalColors.DANGER
                status.text = message
            }

            // The logo id is chosen in order: the new upload, then the existing logo id if not
            // blank, then JSON null. For example, with no new logo and a stored logo id "abc",
            // "abc" is sent; with no stored logo, null clears it. sellerProfile is sent only when
            // a draft exists.
            fun updateStore(logoId: String?, coverId: String?) {
                status.text = "Сохраняем магазин…"
                val body = JSONObject().put("name", name.text.trim()).put("description", description.text.trim())
                    .put("linkedChatId", managedChats.firstOrNull { it.title == chat.selectedItem }?.id ?: JSONObject.NULL)
                    .put("linkedChannelId", managedChannels.firstOrNull { it.title == channel.selectedItem }?.id ?: JSONObject.NULL)
                    .put("phone", phone.text.trim()).put("websiteUrl", website.text.trim())
                    .put("logoAttachmentId", logoId ?: store.optJSONObject("logo")?.optString("id")?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
                    .put("coverAttachmentId", coverId ?: store.optJSONObject("cover")?.optString("id")?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
                    .put("backgroundColor", background.text.trim())
                    .apply { sellerDraft?.let { put("sellerProfile", it) } }
                controller.arkObject("/api/v1/me/store", "PUT", body) { value, error ->
                    preparedLogo?.delete()
                    preparedCover?.delete()
                    // A failed PUT goes through finishWithError, which also deletes the freshly
                    // uploaded logo and cover attachments.
                    if (value == null) finishWithError(error ?: "Не удалось сохранить магазин") else { shell.dispose(); onDone() }
                }
            }

            // Second step of the chain; logoId is the id from the logo upload or null when no new
            // logo was chosen.
            fun uploadCover(logoId: String?) {
                if (preparedCover == null) {
                    updateStore(logoId, null)
                    return
                }
                status.text = "Загружаем обложку…"
                controller.arkUpload("/api/v1/attachments", preparedCover, uploadId = "store-cover-${UUID.randomUUID()}") { value, error ->
                    val id = value?.optString("id") ?: ""
                    // A reply without an id counts as a failure, even when the server gave no
                    // error text.
                    if (id.isBlank()) finishWithError(error ?: "Сервер не подтвердил загрузку обложки")
                    else { uploadedIds += id; updateStore(logoId, id) }
                }
            }

            // Start of the chain. With no new logo, it goes straight to the cover step. Otherwise,
            // the logo upload must succeed before the cover step runs.
            if (preparedLogo == null) {
                uploadCover(null)
            } else {
                status.text = "Загружаем логотип…"
                controller.arkUpload("/api/v1/attachments", preparedLogo, uploadId = "store-logo-${UUID.randomUUID()}") { value, error ->
                    val id = value?.optString("id") ?: ""
                    if (id.isBlank()) finishWithError(error ?: "Сервер не подтвердил загрузку логотипа")
                    else { uploadedIds += id; uploadCover(id) }
                }
            }
        }
    }
    content.add(save)
    content.add(status)
    shell.supplyScrollable(content); shell.showDialog()
}

/**
 * The three buttons map to the option results. YES is rename and NO is delete. Cancel or closing
 * the dialog matches no branch and does nothing.
 */
private fun showPlaylistManager(parent: Component, controller: DesktopController, playlist: JSONObject, onDone: () -> Unit) {
    val path = "/api/v1/me/media/playlists/${encode(playlist.optString("id"))}"
    val choice = UiDialogs.showOptionDialog(parent, playlist.optString("name"), "Плейлисты", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, arrayOf("Переименовать", "Удалить", "Отмена"), "Переименовать")
    when (choice) {
        JOptionPane.YES_OPTION -> {
            // A cancelled input returns null and ends the rename without a request. The name is
            // trimmed before it is sent.
            val name = UiDialogs.showInputDialog(parent, "Название плейлиста", "Плейлисты", JOptionPane.PLAIN_MESSAGE, null, null, playlist.optString("name")) as? String ?: return
            controller.arkObject(path, "PATCH", JSONObject().put("name", name.trim())) { value, error ->
                if (value == null) UiDialogs.showMessageDialog(parent, error ?: "Не удалось переименовать", "Плейлисты", JOptionPane.ERROR_MESSAGE) else onDone()
            }
        }
        JOptionPane.NO_OPTION -> controller.arkObject(path, "DELETE", JSONObject()) { value, error ->
            if (value == null) UiDialogs.showMessageDialog(parent, error ?: "Не удалось удалить", "Плейлисты", JOptionPane.ERROR_MESSAGE) else onDone()
        }
    }
}

/**
 * The user picks a playlist by name. The item is then posted under that playlist's items path,
 * keyed by type and id.
 */
private fun showAddToPlaylist(parent: Component, controller: DesktopController, playlists: List<JSONObject>, id: String, type: String, onDone: () -> Unit) {
    if (playlists.isEmpty()) { UiDialogs.showMessageDialog(parent, "Плейлистов пока нет", "Плейлисты", JOptionPane.INFORMATION_MESSAGE); return }
    val name = UiDialogs.showInputDialog(parent, "Выберите плейлист", "Плейлисты", JOptionPane.PLAIN_MESSAGE, null, playlists.map { it.optString("name") }.toTypedArray(), playlists.first().optString("name")) as? String ?: return
    // When names repeat, the first playlist with the chosen name receives the item.
    val playlistId = playlists.first { it.optString("name") == name }.optString("id")
    controller.arkObject("/api/v1/me/media/playlists/${encode(playlistId)}/items/$type/${encode(id)}", "POST", JSONObject()) { value, error ->
        if (value == null) UiDialogs.showMessageDialog(parent, error ?: "Не удалось добавить файл", "Плейлисты", JOptionPane.ERROR_MESSAGE) else onDone()
    }
}

/**
 * The current link is loaded first. It preselects the choice, and the PUT is sent only after the
 * user picks.
 */
private fun showMediaDiscussionDialog(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    controller.arkObject("/api/v1/me/media-discussion", "GET", null) { response, error ->
        if (response == null) {
            UiDialogs.showMessageDialog(parent, error ?: "Обсуждение недоступно", "Медиатека", JOptionPane.ERROR_MESSAGE)
            return@arkObject
        }
        val candidates = controller.conversations.filter { it.kind == "group" && it.canManage }
        val options = listOf("Без обсуждения") + candidates.map { it.title }
        val currentId = response.optString("linkedChatId")
        // An unknown or unset linked id preselects "Без обсуждения".
        val currentTitle = candidates.firstOrNull { it.id == currentId }?.title ?: options.first()
        // Cancelling the choice ends the dialog without saving.
        val selected = UiDialogs.showInputDialog(parent, "Связанный чат медиатеки", "Обсуждение", JOptionPane.PLAIN_MESSAGE, null, options.toTypedArray(), currentTitle, setOf(0)) as? String ?: return@arkObject
        // "Без обсуждения" matches no candidate and clears the link.
        val linkedId = candidates.firstOrNull { it.title == selected }?.id
        controller.arkObject("/api/v1/me/media-discussion", "PUT", JSONObject().put("linkedChatId", linkedId ?: JSONObject.NULL)) { updated, updateError ->
            if (updated == null) UiDialogs.showMessageDialog(parent, updateError ?: "Не удалось сохранить обсуждение", "Медиатека", JOptionPane.ERROR_MESSAGE) else onDone()
        }
    }
}
