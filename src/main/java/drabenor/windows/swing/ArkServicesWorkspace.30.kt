package drabenor.windows.swing

import java.awt.Component
import java.io.File
import java.util.UUID
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.SwingWorker
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController

// Uploads the files one after another, starting at index; each file gets an attachment, an optional thumbnail and a media entry.
private fun uploadFromIndex(
    files: List<File>,
    uploading: Ref.BooleanRef,
    shell: SecondaryDialog,
    controller: DesktopController,
    onDone: () -> Unit,
    status: JLabel,
    ownedFiles: List<File>,
    presentation: String,
    closed: Ref.BooleanRef,
    save: Ref.ObjectRef<JButton>,
    titleField: JTextField,
    artistField: JTextField,
    spoiler: JCheckBox,
    index: Int,
) {
    // Reached only after every file got a media entry. The draft files are removed here, and on
    // failure the failure handler receives them instead.
    if (index >= files.size) {
        uploading.element = false
        discardOwnedFiles(ownedFiles)
        shell.dispose(); controller.showNotice(
        if (files.size == 1) "Материал добавлен" else "Добавлено материалов: ${files.size}"
    ); onDone(); return
    }
    val file = files[index]
    status.text = "Подготавливаю ${index + 1} из ${files.size}: ${file.name}"
    object : SwingWorker<PreparedPersonalMedia, Unit>() {
        override fun doInBackground() = PreparedPersonalMedia(
            metadata = selectedMediaMetadata(file),
            thumbnail = createPersonalMediaThumbnail(file),
        )

        /**
         * done() runs on the event thread. get() wraps a background error in ExecutionException,
         * so the cause's message is preferred.
         */
        override fun done() {
            val prepared = runCatching { get() }.getOrElse { error ->
                showMediaUploadFailure(
                    uploading,
                    closed,
                    save,
                    status,
                    ownedFiles,
                    error.cause?.message ?: error.message ?: "Не удалось подготовить ${file.name}",
                )
                return
            }
            // This list is per file. A later failure deletes only this file's attachments, and
            // entries already created for earlier files stay.
            val uploadedAttachmentIds = mutableListOf<String>()
            fun cleanupUploaded() {
                // The DELETE results are ignored, so a failed cleanup is not reported.
                uploadedAttachmentIds.forEach { id ->
                    controller.arkObject(
                        path = "/api/v1/attachments/${encode(id)}",
                        method = "DELETE",
                        body = JSONObject(),
                    ) { _, _ -> }
                }
            }

            // Ends the whole chain: no later file is attempted after one fails.
            fun fail(message: String) {
                prepared.thumbnail?.delete()
                cleanupUploaded()
                showMediaUploadFailure(uploading, closed, save, status, ownedFiles, message)
            }

            fun createEntry(attachmentId: String, thumbnailAttachmentId: String?) {
                status.text = "Добавляю ${index + 1} из ${files.size} в медиатеку…"
                // The title field is used only for a single-file upload, and otherwise each file
                // keeps its own metadata title. A non-blank artist field applies to every file.
                controller.arkObject(
                    path = "/api/v1/me/media",
                    method = "POST",
                    body = JSONObject()
                        .put("attachmentId", attachmentId)
                        .put("thumbnailAttachmentId", thumbnailAttachmentId ?: JSONObject.NULL)
                        .put("title", titleField.text.trim().takeIf { files.size == 1 && it.isNotBlank() } ?: prepared.metadata.title)
                        .put("artist", artistField.text.trim().ifBlank { prepared.metadata.artist })
                        .put("durationSeconds", prepared.metadata.durationSeconds)
                        .put("visibility", "private")
                        .put("spoiler", spoiler.isSelected),
                ) { created, error ->
                    prepared.thumbnail?.delete()
                    // The next file starts only from this success callback, so uploads never
                    // overlap.
                    if (created == null) fail(error ?: "Не удалось добавить ${file.name}")
                    else uploadFromIndex(
                        files, uploading, shell, controller, onDone, status, ownedFiles,
                        presentation, closed, save, titleField, artistField, spoiler, index + 1
                    )
                }
            }

            fun uploadThumbnail(attachmentId: String) {
                // Without a thumbnail, the entry is created with a JSON null thumbnail id.
                val thumbnail = prepared.thumbnail ?: return createEntry(attachmentId, null)
                status.text = "Загружаю миниатюру ${index + 1} из ${files.size}…"
                controller.arkUpload(
                    path = "/api/v1/attachments",
                    file = thumbnail,
                    uploadId = "media-${UUID.randomUUID()}-thumbnail",
                ) { uploadedThumbnail, thumbnailError ->
                    val thumbnailAttachmentId = uploadedThumbnail?.optString("id").orEmpty()
                    if (thumbnailAttachmentId.isBlank()) fail(thumbnailError ?: "Не удалось загрузить миниатюру ${file.name}")
                    else {
                        uploadedAttachmentIds += thumbnailAttachmentId
                        createEntry(attachmentId, thumbnailAttachmentId)
                    }
                }
            }

            status.text = "Загружаю ${index + 1} из ${files.size}: ${file.name}"
            controller.arkUpload(
                path = "/api/v1/attachments",
                file = file,
                uploadId = "media-${UUID.randomUUID()}",
                presentation = presentation,
            ) { uploaded, uploadError ->
                val attachmentId = uploaded?.optString("id").orEmpty()
                // Nothing has been uploaded for this file yet, so there is nothing to clean up,
                // only the local thumbnail.
                if (attachmentId.isBlank()) {
                    prepared.thumbnail?.delete()
                    showMediaUploadFailure(uploading, closed, save, status, ownedFiles, uploadError ?: "Не удалось загрузить ${file.name}")
                } else {
                    uploadedAttachmentIds += attachmentId
                    uploadThumbnail(attachmentId)
                }
            }
        }
    }.execute()
}

private fun discardOwnedFiles(ownedFiles: List<File>) = ownedFiles.forEach { file ->
    file.delete()
    // The parent is removed only for ".draft-" folders, and File.delete succeeds on a directory
    // only once it is empty.
    file.parentFile?.takeIf { it.name.startsWith(".draft-") }?.delete()
}

private fun fileName(it: File) = it.name

private fun settingsSaveResult(save: Ref.ObjectRef<JButton>, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, updated: JSONObject?, error: String?) {
    if (updated == null) {
        (save.element ?: throw UninitializedPropertyAccessException("lateinit property save has not been initialized")).isEnabled = true
        status.text = error ?: "Не удалось сохранить"
    } else {
        shell.dispose()
        onDone()
    }
}

/**
 * The index is unused. Any value other than "profile" maps to the private label.
 */
private fun settingsScopeLabel(value: String, index: Int) =
    uiText(if (value == "profile") "В профиле" else "Только мне")

private fun channelCommentThreadLoader(
    controller: DesktopController,
    channel: PalConversation,
    shell: WorkspaceReaderPage,
    post: PalMessage,
    complete: (JSONObject?, String?) -> Unit,
) {
    controller.arkObject("/api/v1/conversations/${encode(channel.id)}/discussion") { discussion, discussionError ->
        if (!shell.isOpen) return@arkObject

        // The discussion is accepted only if it is a group whose id matches the channel's linked
        // chat.
        if (discussion == null || discussion.optString("id") != channel.linkedChatId || discussion.optString("kind") != "group") {
            complete(null, discussionError ?: "Привязанный чат недоступен")
            return@arkObject
        }

        // Only the first 100 messages of the post's thread are requested.
        controller.arkObject("/api/v1/conversations/${encode(channel.linkedChatId)}/messages?threadPostId=${encode(post.id)}&limit=100") { history, historyError ->
            if (!shell.isOpen) return@arkObject

            if (history == null) {
                complete(null, historyError)
            } else {
                // The discussion is copied through a JSON string round-trip before canPost is
                // forced to true. The root message carries only the post id.
                complete(
                    JSONObject()
                        .put("discussion", JSONObject(discussion.toString()).put("canPost", true))
                        .put("rootMessage", JSONObject().put("id", post.id))
                        .put("messages", history.optJSONArray("messages") ?: JSONArray()),
                    null,
                )
            }
        }
    }
}

private fun ignoreIndex(it: Int) {
}

private fun inlineCommentsReload(controller: DesktopController, parent: Component, reload: () -> Unit) {
    showMediaDiscussionDialog(parent, controller) {
        // State is refreshed before the caller's reload runs.
        controller.refresh(); reload()
    }
}

private fun mediaCommentsReload(controller: DesktopController, dialog: Component, reload: () -> Unit) {
    showMediaDiscussionDialog(dialog, controller) {
        controller.refresh(); reload()
    }
}

private fun playlistCreated(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) {
        UiDialogs.showMessageDialog(
            parent,
            error ?: "Не удалось создать плейлист",
            "Плейлисты",
            JOptionPane.ERROR_MESSAGE,
        )
    } else {
        onDone()
    }
}
