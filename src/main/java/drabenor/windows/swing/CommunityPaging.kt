/*
 * Ties a dialog's lifetime to the session token current when it is bound, and builds clickable
 * community rows that work from the keyboard. bindCommunityDialog disposes the dialog as soon as a
 * state update carries a different token. When the dialog closes, it releases the listener and any
 * extra resources. It returns a check that stays true only while the dialog is displayable and the
 * token is unchanged. communityActionRow wraps an action in a ConversationButton, lets Enter and
 * Space trigger it, and swaps in a blue border while the row has focus.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.KeyStroke
import drabenor.windows.state.DesktopController

fun bindCommunityDialog(
    shell: SecondaryDialog,
    controller: DesktopController,
    vararg resources: AutoCloseable,
): () -> Boolean {
    // The token is captured once. With no session it is null, so the dialog survives only while
    // later states also have no token.
    val account = controller.session?.token
    val subscription = controller.addListener { state ->
        if (state.session?.token != account) shell.dispose()
    }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            subscription.close()
            resources.forEach(AutoCloseable::close)
        }
    })
    // Callers can poll this before applying late results: it turns false after disposal or after
    // any token change.
    return { shell.dialog.isDisplayable && controller.session?.token == account }
}

fun communityActionRow(
    title: String,
    detail: String = "",
    action: () -> Unit,
): JComponent = communityActionRow(title, detail, null, action)

fun communityActionRow(
    title: String,
    detail: String,
    detailRenderer: (() -> String)?,
    action: () -> Unit,
): JComponent {
    val row = ConversationButton(action)
    row.layout = BorderLayout(10, 0)
    row.border = BorderFactory.createEmptyBorder(10, 8, 10, 8)
    // Title-only rows are 48 high and rows with a detail line are 70; a blank detail counts as
    // none.
    row.preferredSize = Dimension(480, if (detail.isBlank()) 48 else 70)
    // Width is unbounded but height is pinned, so stretching layouts widen rows without making
    // them taller.
    row.maximumSize = Dimension(Int.MAX_VALUE, row.preferredSize.height)
    row.accessibleContext.accessibleName = title
    row.isFocusable = true
    row.inputMap.put(KeyStroke.getKeyStroke("ENTER"), "open-community-item")
    row.inputMap.put(KeyStroke.getKeyStroke("SPACE"), "open-community-item")
    row.actionMap.put("open-community-item", object : AbstractAction() {
        override fun actionPerformed(event: ActionEvent) {
            // isEnabled here is this action's own flag, not the row's enabled state.
            if (isEnabled) action()
        }
    })
    row.addFocusListener(object : FocusAdapter() {
        override fun focusGained(event: FocusEvent) {
            // The inner padding is one pixel smaller per side than the unfocused 10/8 padding,
            // leaving room for the line border.
            row.border = BorderFactory.createCompoundBorder(
                lineBorder(PalColors.BLUE),
                BorderFactory.createEmptyBorder(9, 7, 9, 7),
            )
        }

        override fun focusLost(event: FocusEvent) {
            row.border = BorderFactory.createEmptyBorder(10, 8, 10, 8)
        }
    })
    row.add(ScrollableColumn().apply {
        add(rawLabel(title, 15, PalColors.INK, true))
        if (detail.isNotBlank()) {
            add(vGap(4))
            add(
                if (detailRenderer == null) rawLabel(detail, 12, PalColors.MUTED)
                else boundLabel(12, PalColors.MUTED) { detailRenderer() },
            )
        }
    }, BorderLayout.CENTER)
    return row
}
