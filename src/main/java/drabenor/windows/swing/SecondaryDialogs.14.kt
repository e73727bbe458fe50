package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.Window
import java.io.File
import java.util.LinkedHashMap

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

import kotlin.jvm.internal.Ref
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

fun chooseAttachmentDirectory(parent: Component): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Папка для вложений"
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        isAcceptAllFileFilterUsed = false
    }
    return if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

fun confirmAction(parent: Component, title: String, message: String, useContentBackground: Boolean = false): Boolean {
    if (!useContentBackground) {
        return UiDialogs.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION
    }
    val dialog = secondaryDialog(parent, title, 520, 280, useContentBackground = true)
    // Only the Хорошо button sets this, so any other way of closing counts as declining.
    var accepted = false
    dialog.body.add(uiBodyText(message, 15))
    dialog.body.add(vGap(20))
    val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
        isOpaque = false
        add(outlinedButton("Отмена") { dialog.dispose() })
        add(primaryButton("Хорошо") {
            accepted = true
            dialog.dispose()
        })
    }
    dialog.body.add(actions)
    dialog.open()
    return accepted
}

fun promptText(parent: Component, title: String, labelText: String, initial: String): String? {
    val field = JTextField(initial, 28)
    val panel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(labelText, 12, PalColors.MUTED, true))
        add(vGap(6))
        add(field)
    }
    val result = UiDialogs.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
    // Returns null on cancel and on blank input; otherwise returns the trimmed text.
    return field.text.trim().takeIf { result == JOptionPane.OK_OPTION && it.isNotBlank() }
}

fun actionRow(
    title: String,
    glyph: Glyph,
    destructive: Boolean = false,
    onClick: () -> Unit
): JButton = flatButton(
    title,
    LineIcon(glyph, if (destructive) PalColors.DANGER else PalColors.MUTED, 19),
    onClick
).apply {
    foreground = if (destructive) PalColors.DANGER else PalColors.INK
    font = palFont(13, destructive)
    iconTextGap = 11
    alignmentX = Component.LEFT_ALIGNMENT
    // Unbounded width lets the row stretch across a BoxLayout column at a fixed 39 px height.
    maximumSize = Dimension(Int.MAX_VALUE, 39)
    preferredSize = Dimension(420, 39)
}

/**
 * The ampersand is replaced first so the entities added afterwards are not escaped again.
 */
private fun escapeHtml(value: String): String = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun pagePanel(): JPanel = JPanel().apply {
    background = PalColors.SURFACE
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = BorderFactory.createEmptyBorder(22, 24, 22, 24)
}

fun secondaryDialog(
    parent: Component,
    title: String,
    width: Int,
    height: Int,
    useScroll: Boolean = true,
    useContentBackground: Boolean = false
): SecondaryDialog {
    // A dialog is white if any window in its owner chain is marked as white.
    val owner = generateSequence(secondaryDialogOwner(parent)) { it.owner }
    val inheritsWhiteSurface = owner.any { ancestor ->
        (ancestor as? RootPaneContainer)?.rootPane?.getClientProperty("drabenor.whiteDialogs") == true
    }
    // Content background is requested only when no ancestor is white; white always wins.
    val dialog = SecondaryDialog(secondaryDialogOwner(parent), title, width, height, useScroll, useContentBackground && !inheritsWhiteSurface)
    if (inheritsWhiteSurface) {
        // Marks this dialog too, so dialogs opened from it are also white.
        dialog.dialog.rootPane.putClientProperty("drabenor.whiteDialogs", true)
        dialog.content.background = Color.WHITE
        dialog.body.background = Color.WHITE
        dialog.body.isOpaque = true
        (dialog.content.components.filterIsInstance<JScrollPane>()).forEach {
            it.background = Color.WHITE
            it.viewport.background = Color.WHITE
        }
    }
    return dialog
}

/**
 * Fits the requested bounds inside the work area with a 12 px margin on every side, shrinking the
 * size first and then moving the origin. For a 0,0,1000x700 area and a 900x800 request at 300,50,
 * the height becomes 676, x moves to 88 and y to 12.
 */
fun secondaryDialogBounds(requested: Rectangle, workArea: Rectangle): Rectangle {
    val edgeMargin = 12
    // coerceAtLeast(1) keeps the size positive when the work area is 24 px or smaller.
    val maxWidth = (workArea.width - edgeMargin * 2).coerceAtLeast(1)
    val maxHeight = (workArea.height - edgeMargin * 2).coerceAtLeast(1)
    val width = requested.width.coerceAtMost(maxWidth)
    val height = requested.height.coerceAtMost(maxHeight)
    val minX = workArea.x + edgeMargin
    val minY = workArea.y + edgeMargin
    // coerceIn throws when max is below min, so the upper bound is never allowed under minX (or
    // minY) when the dialog is as wide or tall as the area allows.
    val maxX = (workArea.x + workArea.width - width - edgeMargin).coerceAtLeast(minX)
    return Rectangle(
        requested.x.coerceIn(minX, maxX),
        requested.y.coerceIn(minY, (workArea.y + workArea.height - height - edgeMargin).coerceAtLeast(minY)),
        width,
        height
    )
}

/**
 * Prefers the showing modal dialog as owner when the anchor is in that modal's owner chain, so the
 * new dialog belongs to the modal rather than to a window beneath it. An unrelated modal is
 * ignored.
 */
fun secondaryDialogOwner(parent: Component): Window? {
    val anchor = (parent as? Window) ?: SwingUtilities.getWindowAncestor(parent)
    val activeModal = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        ?.takeIf { it is Dialog && it.isModal && it.isShowing }
    return when {
        activeModal == null -> anchor
        anchor == null -> activeModal
        activeModal.ownershipChainContains(anchor) -> activeModal
        else -> anchor
    }
}

private fun Window.ownershipChainContains(ancestor: Window): Boolean {
    var current: Window? = this
    while (current != null) {
        if (current === ancestor) return true
        current = current.owner
    }
    return false
}

private fun conversationPopupActionsOpen(conversation: PalConversation, parent: Component, controller: DesktopController) {
    val linkedChatId = conversation.linkedChatId
    val alreadyJoined = linkedChatId != null && controller.conversations.any { it.id == linkedChatId }
    // Already-joined conversations open without asking; confirmAction runs only otherwise.
    if (alreadyJoined || confirmAction(parent, "Вступить в обсуждение?", "Связанный чат появится в списке ваших чатов.")) {
        controller.openChannelDiscussion(conversation)
    }
}

private fun showCreateConversationDialogUsersLoaded(
    query: String,
    search: JTextField,
    results: JPanel,
    selected: LinkedHashMap<String, PalUser>,
    kind: JComboBox<*>,
    controller: DesktopController,
    dialog: SecondaryDialog,
    selectedLabel: JLabel,
    users: List<PalUser>,
) {
    showCreateConversationDialogRebuildResults(search, results, selected, kind, controller, dialog, selectedLabel, users, query)
}

private fun showCreateConversationDialogHandleChecked(
    handle: JTextField,
    requested: String,
    handleAvailable: Ref.ObjectRef<Boolean?>,
    handleStatus: JLabel,
    available: Boolean?,
    error: String?,
) {
    // Drops a late answer for a handle the user has since edited. The normalization here must
    // match how requested was built.
    if (handle.text.trim().removePrefix("@").lowercase() != requested) {
        return
    }
    // null means the check failed, not that the handle is taken.
    handleAvailable.element = available
    handleStatus.text = when (available) {
        true -> "Адрес @$requested свободен"
        false -> "Адрес @$requested уже занят"
        null -> error ?: "Не удалось проверить адрес"
    }
    handleStatus.foreground = when (available) {
        true -> PalColors.GREEN
        false -> PalColors.DANGER
        null -> PalColors.MUTED
    }
}

private fun showCreateConversationDialogSubmitted(
    dialog: SecondaryDialog,
    submit: JButton,
    success: Boolean,
    error: String?,
) {
    if (success) {
        dialog.dispose()
    } else {
        // Re-enabled on failure so the user can retry.
        submit.isEnabled = true
        UiDialogs.showMessageDialog(dialog.dialog, error ?: "Пространство не создано", "ПалКонт", JOptionPane.ERROR_MESSAGE)
    }
}

private fun showCreateConversationDialogUpdateSelectionLabel(selectedLabel: JLabel, selected: LinkedHashMap<String, PalUser>) {
    selectedLabel.text = if (selected.isEmpty()) "Участники не выбраны" else "Выбрано: ${selected.values.joinToString { it.displayName }}"
}
