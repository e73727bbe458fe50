/*
 * Toggles a recipient in the panel when a single left click lands inside a list row.
 */
package drabenor.windows.swing

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JList
import javax.swing.SwingUtilities
import drabenor.windows.state.MessageShareRecipient

internal class RecipientClickListener(
    private val list: JList<MessageShareRecipient>,
    private val panel: MessageSharePanel
) : MouseAdapter() {
    override fun mouseClicked(event: MouseEvent) {
        if (!SwingUtilities.isLeftMouseButton(event) || event.clickCount != 1) return
        val row = list.locationToIndex(event.point)
        // locationToIndex returns the nearest row even for clicks below the last cell, so the
        // bounds check rejects those clicks.
        if (row < 0 || !list.getCellBounds(row, row).contains(event.point)) return
        val recipient = list.model.getElementAt(row)
        panel.toggle(recipient)
    }
}
