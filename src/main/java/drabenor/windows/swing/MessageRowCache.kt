/*
 * Caches one Swing row per message id so a list can reuse components when only presence fields or
 * read state change. row() returns the cached row or builds one with the given factory, and
 * retain() drops entries for messages no longer listed. reconcileMessageComponents then orders a
 * container's children to match the desired list.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import javax.swing.JComponent
import javax.swing.JLabel
import drabenor.windows.model.PalMessage

class MessageRowCache<R : JComponent> {
    private data class Entry<R>(val message: PalMessage, val context: Any?, val row: R)

    private val entries = linkedMapOf<String, Entry<R>>()

    /**
     * Unlike row(), a changed read flag makes this return false, because only presence fields are
     * ignored.
     */
    fun isCurrent(message: PalMessage, context: Any?): Boolean {
        val entry = entries[message.id] ?: return false
        return sameRowContent(entry.message, message) && entry.context == context
    }

    fun row(
        message: PalMessage,
        context: Any? = null,
        create: () -> R,
    ): R {
        val entry = entries[message.id]
        // A change in read state alone only updates the receipt icon of the existing row.
        val row = if (
            entry != null &&
            entry.context == context &&
            sameRowContent(entry.message.copy(read = message.read), message)
        ) {
            if (entry.message.read != message.read) {
                refreshReceipt(entry.row, message.read)
            }
            entry.row
        } else {
            create()
        }
        // Stored even when the row is reused, so the next comparison sees the latest read flag and
        // presence fields.
        entries[message.id] = Entry(message, context, row)
        return row
    }

    fun retain(ids: Set<String>) {
        entries.keys.retainAll(ids)
    }

    fun clear() {
        entries.clear()
    }

    // Compares messages while ignoring the sender's presence fields.
    private fun sameRowContent(a: PalMessage, b: PalMessage): Boolean =
        a.copy(
            sender = a.sender.copy(
                lastSeenAt = b.sender.lastSeenAt,
                networkRouteWarning = b.sender.networkRouteWarning,
            ),
        ) == b

    /**
     * Walks the component tree depth-first, updating every label with this name at any depth.
     */
    private fun refreshReceipt(component: Component, read: Boolean) {
        if (component is JLabel && component.name == "messageDeliveryReceipt") {
            component.icon = LineIcon(
                if (read) Glyph.CHECK_ALL else Glyph.CHECK,
                if (read) PalColors.BLUE else PalColors.MUTED,
                14,
            )
        }
        if (component is Container) {
            component.components.forEach { refreshReceipt(it, read) }
        }
    }
}

fun reconcileMessageComponents(parent: Container, desired: List<Component>) {
    val desiredSet = desired.toSet()
    // After removals, each index before the current one already holds its desired component. For
    // example, children [A,B,C] and desired [C,A] give: B is removed, C moves to 0, and A is then
    // already at 1.
    parent.components.filterNot { it in desiredSet }.forEach(parent::remove)
    desired.forEachIndexed { index, component ->
        when {
            component.parent !== parent -> parent.add(component, index)
            parent.getComponent(index) !== component -> parent.setComponentZOrder(component, index)
        }
    }
}
