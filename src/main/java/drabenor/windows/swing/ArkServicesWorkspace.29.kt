package drabenor.windows.swing

import java.awt.Component
import java.io.File
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.uiText
import drabenor.windows.state.DesktopController

// Workspace helpers: saving a blog material (building its JSON payload and posting it),
// picking files for a material, the label helpers for its combo boxes, and the media upload handling.

private fun showBlogMaterialEditorSave(
    save: Ref.ObjectRef<JButton>,
    status: JLabel,
    type: JComboBox<String>,
    squadId: String?,
    metadata: JSONObject,
    keepExisting: JCheckBox,
    existingAttachments: JSONArray,
    current: JSONObject?,
    title: JTextField,
    summary: JTextArea,
    body: JTextArea,
    mediaLayout: JComboBox<String>,
    visibility: JComboBox<String>,
    allowComments: JCheckBox,
    allowCopy: JCheckBox,
    sourceUrl: JTextField,
    sourceTitle: JTextField,
    rightsBasis: JComboBox<String>,
    aiDisclosure: JCheckBox,
    commercial: JCheckBox,
    scheduledAt: JTextField,
    controller: DesktopController,
    pollQuestion: JTextField,
    pollOptions: JTextArea,
    publicVoters: JCheckBox,
    audience: JComboBox<String>,
    creationId: String,
    shell: SecondaryDialog,
    onDone: () -> Unit,
    attachmentIds: List<String>,
    uploadError: String?
) {
    // A failed upload stops the save here: nothing is posted, and the button is enabled again so
    // the user can retry.
    if (uploadError != null) {
        // The save button must already be stored in the ref; an empty ref throws instead of
        // failing silently.
        val button = save.element ?: throw UninitializedPropertyAccessException("save")
        button.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = uploadError
        return
    }
    // With nothing selected this becomes "null", which matches no type and falls back to the
    // "reading" scene.
    val typeValue = type.selectedItem.toString()
    // Default scene for the material type, used when the material has none yet
    val scene = when (typeValue) {
        "photo" -> "gallery"
        "audio" -> "audio"
        "poll" -> "poll"
        "video" -> if (squadId != null) "vertical" else "theater"
        "live" -> "live"
        "product" -> "catalog"
        "report" -> "timeline"
        "video_note" -> "circle"
        else -> "reading"
    }
    // Copies through a string round trip so that poll and live edits never change the caller's
    // metadata object.
    val nextMetadata = JSONObject(metadata.toString())
    // An existing live phase is kept; only a live material without one starts at "announcement".
    if (typeValue == "live" && !nextMetadata.has("phase")) nextMetadata.put("phase", "announcement")
    if (typeValue == "poll") {
        nextMetadata.put("question", pollQuestion.text.trim())
            .put("options", JSONArray(pollOptions.text.lines().map(String::trim).filter(String::isNotBlank)))
            .put("publicVoters", publicVoters.isSelected)
            .put("audienceScope", audience.selectedItem.toString())
        // "closed" is only defaulted, so re-saving a closed poll keeps it closed.
        if (!nextMetadata.has("closed")) nextMetadata.put("closed", false)
    }
    val attachments = JSONArray()
    // Kept attachments keep their own role; a missing role becomes "cover" only at position 0 of
    // the existing array.
    if (keepExisting.isSelected) {
        for (index in 0 until existingAttachments.length()) {
            val item = existingAttachments.optJSONObject(index) ?: continue
            attachments.put(
                JSONObject()
                    .put("id", item.optString("id"))
                    .put("role", item.optString("role", if (index == 0) "cover" else "content"))
                    .put("caption", item.optString("caption"))
                    .put("altText", item.optString("altText"))
            )
        }
    }
    // The first new upload becomes the cover only when no existing attachment is kept
    attachmentIds.forEachIndexed { index, id ->
        attachments.put(JSONObject().put("id", id).put("role", if (index == 0 && attachments.length() == 0) "cover" else "content").put("caption", summary.text.take(1000)).put("altText", title.text.take(500)))
    }
    // Empty when there is no current material or it has no id.
    val locator = current?.optString("id").orEmpty()
    val payload = JSONObject()
        .put("squadId", squadId ?: current?.optString("blogId") ?: JSONObject.NULL)
        .put("clientId", current?.optString("clientId").orEmpty().ifBlank { creationId })
        .put("seriesId", current?.optJSONObject("series")?.optString("id") ?: JSONObject.NULL)
        .put("materialType", typeValue)
        .put("scene", current?.optString("scene").orEmpty().ifBlank { scene })
        .put("title", title.text.trim())
        .put("summary", summary.text.trim().ifBlank { body.text.trim().take(500) })
        .put("body", body.text)
        .put("blocks", current?.optJSONArray("blocks") ?: JSONArray())
        .put("entities", current?.optJSONArray("entities") ?: JSONArray())
        .put("metadata", nextMetadata)
        .put("attachments", attachments)
        .put("mediaLayout", mediaLayout.selectedItem.toString())
        .put("visibility", visibility.selectedItem.toString())
        .put("allowComments", allowComments.isSelected)
        .put("allowCopy", allowCopy.isSelected)
        .put("sourceUrl", sourceUrl.text.trim())
        .put("sourceTitle", sourceTitle.text.trim())
        .put("rightsBasis", rightsBasis.selectedItem.toString())
        .put("aiDisclosure", aiDisclosure.isSelected)
        .put("commercial", commercial.isSelected || typeValue == "product")
        .put("scheduledAt", scheduledAt.text.trim().ifBlank { JSONObject.NULL })
    // Version is sent only when it is above zero; a missing or zero version is left out.
    if (current != null && current.optInt("version", 0) > 0) payload.put("version", current.optInt("version"))
    // New materials post to the collection; otherwise the URL-encoded id selects the material.
    val path = if (current == null || locator.isNullOrBlank()) "/api/v1/blogs/me/materials" else "/api/v1/blogs/me/materials/${encode(locator)}"
    controller.arkObject(path, if (current == null) "POST" else "PUT", payload) { value, error ->
        showBlogMaterialEditorSaved(save, status, shell, onDone, value, error)
    }
}

private fun showBlogMaterialEditorPickFiles(parent: Component, fileLabel: JLabel, files: MutableList<File>) {
    // Files already in the list are skipped, so picking the same file twice adds it once.
    chooseFiles(parent).forEach { file -> if (!files.contains(file)) files.add(file) }
    // The count covers every picked file, including files from earlier picks.
    fileLabel.text = "Файлов: ${files.size}"
}

/**
 * The index is unused, and unknown or null types get the generic publication label.
 */
private fun materialTypeLabel(value: String?, index: Int) = uiText(
    when (value) {
        "photo" -> "Фото"
        "video" -> "Видео или палс"
        "video_note" -> "ПалКруг"
        "audio" -> "Аудио или подкаст"
        "live" -> "Трансляция"
        "poll" -> "Опрос"
        "report" -> "Репортаж"
        "product" -> "Товар или услуга"
        else -> "Публикация"
    }
)

private fun visibilityLabel(value: String, index: Int) = uiText(
    when (value) {
        "public" -> "Для всех"
        "subscribers" -> "Для подписчиков"
        else -> "Только мне"
    }
)

private fun layoutLabel(value: String, index: Int) = uiText(
    when (value) {
        "carousel" -> "С листанием"
        else -> "Сеткой"
    }
)

private fun rightsLabel(value: String, index: Int) = uiText(
    when (value) {
        "ru" -> "Россия"
        else -> "Все страны"
    }
)

private fun updateTypeFields(pollPanel: JPanel, type: JComboBox<String>, commercial: JCheckBox, shell: SecondaryDialog) {
    pollPanel.isVisible = type.selectedItem == "poll"
    // Choosing "product" turns commercial on, but switching away never turns it off.
    commercial.isSelected = commercial.isSelected || type.selectedItem == "product"
    shell.dialog.revalidate()
    shell.dialog.repaint()
}

/**
 * Only a generated video goes in the owned list, so a file the user picked is never discarded.
 */
private fun uploadVideoNote(parent: Component, controller: DesktopController, onDone: () -> Unit, video: File, generated: Boolean) {
    showMediaUploadDialog(
        parent,
        controller,
        listOf(video),
        "video",
        "video_note",
        if (generated) listOf(video) else emptyList(),
        onDone
    )
}

private fun uploadGeneratedVideoNote(parent: Component, controller: DesktopController, onDone: () -> Unit, video: File) {
    uploadVideoNote(parent, controller, onDone, video, true)
}

private fun failMediaUpload(
    uploading: Ref.BooleanRef,
    closed: Ref.BooleanRef,
    save: Ref.ObjectRef<JButton>,
    status: JLabel,
    ownedFiles: List<File>,
    message: String?
) {
    uploading.element = false
    // Owned files are discarded here only once the dialog is closed.
    if (closed.element) discardOwnedMediaFiles(ownedFiles)
    val button = save.element ?: throw UninitializedPropertyAccessException("save")
    button.isEnabled = true
    status.foreground = PalColors.DANGER
    status.text = message
}
