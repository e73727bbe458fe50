package drabenor.windows.swing

import java.awt.Component
import java.util.UUID
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalCardTextOverlay
import drabenor.windows.model.PalMediaItem
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.DesktopSnapshot

private fun ownStoreProfileResult(parent: Component, controller: DesktopController, response: JSONObject?, error: String?) {
    // A null response whose error mentions 404 is not treated as a failure: the editor opens with
    // an empty store. Any other null response shows the error dialog and stops.
    if (response == null && !(error?.contains("404") ?: false)) {
        UiDialogs.showMessageDialog(parent, error ?: "Магазин недоступен", "Магазин", JOptionPane.ERROR_MESSAGE)
        return
    }
    // Accepts the store either wrapped under "store" or as the response itself. In the 404 case
    // both are null, so the editor gets an empty JSONObject.
    val store = response?.optJSONObject("store") ?: response ?: JSONObject()
    showOwnedStoreEditor(parent, controller, store) {
        controller.loadOwnedStore(force = true)
        controller.refresh()
    }
}

private fun mediaRenameResult(shell: SecondaryDialog, save: Ref.ObjectRef<JButton>, status: JLabel, success: Boolean, error: String?) {
    if (success) {
        shell.dispose()
    } else {
        save.element.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = error ?: "Не удалось сохранить название"
    }
}

private fun ignoreMediaVisibilityUpdate(item: PalMediaItem) {}

private fun mediaVisibilityResult(parent: Component, success: Boolean, error: String?) {
    if (!success) UiDialogs.showMessageDialog(parent, error ?: "Не удалось изменить видимость", "Видимость материала", JOptionPane.ERROR_MESSAGE)
}

private fun mediaVisibilityUpdated(current: Ref.ObjectRef<PalMediaItem>, onUpdated: (PalMediaItem) -> Unit, button: Ref.ObjectRef<JButton>, updated: PalMediaItem) {
    // current must be updated before rendering, because the render reads current.element.
    current.element = updated
    mediaVisibilityButtonRender(current, button)
    onUpdated(updated)
}

private fun mediaVisibilityButtonRender(current: Ref.ObjectRef<PalMediaItem>, button: Ref.ObjectRef<JButton>) {
    // Only "profile" counts as open; any other visibility renders as closed.
    val open = current.element.visibility == "profile"
    button.element.icon = LineIcon(if (open) Glyph.VISIBILITY else Glyph.VISIBILITY_OFF, PalColors.BLUE, 22)
    button.element.toolTipText = if (open) "Закрыть доступ" else "Открыть доступ"
    button.element.accessibleContext.accessibleName = if (open) "Открыто. ${button.element.toolTipText}" else "Закрыто. ${button.element.toolTipText}"
}

private fun overlaySaveResult(shell: SecondaryDialog, save: Ref.ObjectRef<JButton>, status: JLabel, success: Boolean, error: String?) {
    if (success) {
        shell.dispose()
    } else {
        save.element.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = error ?: "Надписи не сохранены"
    }
}

private fun addOverlayClick(
    values: MutableList<PalCardTextOverlay>,
    overlayPicker: JComboBox<String>,
    x: JTextField,
    y: JTextField,
    scale: JTextField,
    textField: JTextField,
    status: JLabel,
    color: JTextField,
    fontFamily: JTextField,
) {
    // The current overlay's edits are stored first. If they are invalid, no new overlay is added
    // and the status shows why.
    if (!storeOverlayFields(overlayPicker, values, x, y, scale, textField, status, color, fontFamily)) return
    val id = UUID.randomUUID().toString()
    values += PalCardTextOverlay(id, "Новая надпись")
    rebuildOverlayPicker(overlayPicker, values, values.lastIndex)
    loadOverlayFields(values, overlayPicker, textField, x, y, color, fontFamily, scale)
}

private fun rebuildOverlayPicker(
    overlayPicker: JComboBox<String>,
    values: List<PalCardTextOverlay>,
    selected: Int = 0,
) {
    overlayPicker.removeAllItems()
    values.forEachIndexed { index, overlay ->
        val label = overlay.text.take(38).ifBlank { "Надпись ${index + 1}" }
        overlayPicker.addItem(label)
    }
    overlayPicker.isEnabled = values.isNotEmpty()
    // removeAllItems leaves no selection, so an out-of-range index is clamped and an empty list
    // keeps selectedIndex -1.
    if (values.isNotEmpty()) overlayPicker.selectedIndex = selected.coerceIn(0, values.lastIndex)
}

private fun loadOverlayFields(
    values: List<PalCardTextOverlay>,
    overlayPicker: JComboBox<String>,
    textField: JTextField,
    x: JTextField,
    y: JTextField,
    color: JTextField,
    fontFamily: JTextField,
    scale: JTextField,
) {
    // getOrNull maps a -1 selection to the default field values.
    val overlay = values.getOrNull(overlayPicker.selectedIndex)
    if (overlay == null) {
        textField.text = ""
        x.text = "0.08"
        y.text = "0.72"
        color.text = "#FFFFFF"
        fontFamily.text = "Segoe UI"
        scale.text = "1.0"
        return
    }
    textField.text = overlay.text
    x.text = overlay.x.toString()
    y.text = overlay.y.toString()
    color.text = overlay.color
    fontFamily.text = overlay.fontFamily
    scale.text = overlay.scale.toString()
}

private fun storeOverlayFields(
    overlayPicker: JComboBox<String>,
    values: MutableList<PalCardTextOverlay>,
    x: JTextField,
    y: JTextField,
    scale: JTextField,
    textField: JTextField,
    status: JLabel,
    color: JTextField,
    fontFamily: JTextField,
): Boolean {
    val index = overlayPicker.selectedIndex
    // With no selection (index -1 or an empty list) there is nothing to store, so this reports
    // success and callers carry on.
    if (index !in values.indices) return true
    val nextX = x.text.toFloatOrNull()
    val nextY = y.text.toFloatOrNull()
    val nextScale = scale.text.toFloatOrNull()
    if (textField.text.trim().isBlank() || nextX == null || nextY == null || nextScale == null) {
        status.foreground = PalColors.DANGER
        status.text = "Заполните текст, координаты и масштаб"
        return false
    }
    // Values are clamped rather than rejected. For example, x "1.4" is stored as 1.0, scale "0.2"
    // as 0.65, and text is cut to 240 characters.
    values[index] = values[index].copy(
        text = textField.text.trim().take(240),
        x = nextX.coerceIn(0f, 1f),
        y = nextY.coerceIn(0f, 1f),
        color = color.text.trim().ifBlank { "#FFFFFF" },
        fontFamily = fontFamily.text.trim().ifBlank { "Segoe UI" },
        scale = nextScale.coerceIn(0.65f, 3f),
    )
    return true
}

private fun saveOverlayClick(
    save: Ref.ObjectRef<JButton>,
    controller: DesktopController,
    item: PalMediaItem,
    values: MutableList<PalCardTextOverlay>,
    overlayPicker: JComboBox<String>,
    x: JTextField,
    y: JTextField,
    scale: JTextField,
    textField: JTextField,
    status: JLabel,
    color: JTextField,
    fontFamily: JTextField,
    shell: SecondaryDialog,
) {
    if (!storeOverlayFields(overlayPicker, values, x, y, scale, textField, status, color, fontFamily)) return
    // Disabled to block repeat saves. It is re-enabled only on failure, because success disposes
    // the dialog.
    save.element.isEnabled = false
    // toList passes a snapshot, so later edits to values do not change this request.
    controller.updateMedia(item, overlays = values.toList()) { success, error ->
        overlaySaveResult(shell, save, status, success, error)
    }
}

private fun mediaPlaylistsResult(parent: Component, mediaId: String?, controller: DesktopController, response: JSONObject?, error: String?) {
    if (response == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Плейлисты недоступны", "Плейлисты", JOptionPane.ERROR_MESSAGE)
        return
    }
    val playlists = response.optJSONArray("items") ?: JSONArray()
    // A missing or blank mediaId opens the playlist manager; otherwise the media item is added to
    // a playlist.
    if (mediaId.isNullOrBlank()) {
        showPlaylistManager(parent, controller, playlists) { controller.refresh() }
    } else {
        showAddToPlaylist(parent, controller, mediaId, playlists) { controller.refresh() }
    }
}

private fun publicBlogSnapshotChanged(fence: DesktopSessionFence?, shell: WorkspaceReaderPage, feed: PublicBlogFeedPanel, value: DesktopSnapshot) {
    // A snapshot from a different session closes the page instead of refreshing it. A null fence
    // skips this check.
    if (fence != null && !fence.matches(value.session)) {
        shell.dispose()
        return
    }
    feed.refreshMedia()
}

private fun publicBlogMaterialLoaded(
    shell: WorkspaceReaderPage,
    revision: Long,
    generation: Ref.LongRef,
    controller: DesktopController,
    afterChanged: () -> Unit,
    pals: Ref.ObjectRef<PalPalsThreadCard?>,
    sourceContent: ScrollableColumn,
    threadPayload: Ref.ObjectRef<JSONObject?>,
    comments: Ref.ObjectRef<ThreadCommentsPanel?>,
    readerHost: JPanel,
    blog: PalBlog,
    material: JSONObject,
    response: JSONObject?,
    error: String?,
) {
    // Late responses are dropped. The page may have closed, or generation may have moved past the
    // revision this request was made for.
    if (!shell.isOpen || revision != generation.element) return
    if (response == null) {
        controller.showNotice(error ?: "Не удалось обновить публикацию")
        return
    }
    showPublicBlogMaterialReaderRender(
        pals = pals,
        sourceContent = sourceContent,
        shell = shell,
        controller = controller,
        threadPayload = threadPayload,
        comments = comments,
        readerHost = readerHost,
        blog = blog,
        source = material,
        generation = generation,
        afterChanged = afterChanged,
        updated = response.optJSONObject("material"),
    )
    afterChanged()
}

private fun publicBlogThreadLoaded(threadPayload: Ref.ObjectRef<JSONObject?>, pals: Ref.ObjectRef<PalPalsThreadCard?>, payload: JSONObject) {
    threadPayload.element = payload
    pals.element?.acceptThread(payload)
}
