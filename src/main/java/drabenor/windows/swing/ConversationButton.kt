/*
 * Turns a padded panel into a clickable conversation row that shows a popup of actions. With
 * holdForMenu off, a left press calls onClick at once. With it on, a left press starts a 600 ms
 * timer: letting go within 8 pixels and inside the row calls onClick, and holding until the timer
 * fires opens the popup instead. One MouseAdapter is attached to the panel and to each plain
 * child, so all of them share the pending press and the timer. Painting adds a rounded fill when
 * the row is selected or hovered, and a side bar when it is selected.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.text.JTextComponent

class ConversationButton(private val onClick: () -> Unit) : JPanel() {
    var popupActions: (() -> List<PopupAction>)? = null
    /**
     * When true, a left press does not call onClick; the click waits for release, and a long hold
     * opens the menu.
     */
    var holdForMenu = false
    var selectedConversation = false
        set(value) {
            field = value
            repaint()
        }
    private var hovered = false
    /**
     * Press saved while a hold is pending; null means no hold is active, so only one of the timer
     * and the release handler acts on it.
     */
    private var heldEvent: MouseEvent? = null
    /**
     * Fires once; clearing heldEvent first makes the following release see no click.
     */
    private val holdTimer = Timer(600) {
        val event = heldEvent ?: return@Timer
        heldEvent = null
        if (isEnabled && isShowing) {
            val actions = popupActions?.invoke().orEmpty()
            if (actions.isNotEmpty()) showPopupMenu(event.component, event.x, event.y, actions)
        }
    }.apply { isRepeats = false }
    private fun cancelHold() { heldEvent = null; holdTimer.stop() }
    private val clickHandler = object : MouseAdapter() {
        private fun openPopup(event: MouseEvent) {
            // Both press and release call this, because platforms differ on which event has
            // isPopupTrigger set.
            if (!event.isPopupTrigger) return
            val actions = popupActions?.invoke().orEmpty()
            if (actions.isNotEmpty()) showPopupMenu(event.component, event.x, event.y, actions)
        }
        override fun mousePressed(event: MouseEvent) {
            if (!isEnabled) return
            if (SwingUtilities.isLeftMouseButton(event)) {
                if (holdForMenu) { heldEvent = event; holdTimer.restart() } else onClick()
            } else {
                // A press with any other button drops a pending left hold.
                cancelHold()
                openPopup(event)
            }
        }
        override fun mouseDragged(event: MouseEvent) {
            val start = heldEvent ?: return
            // Events can come from a child with its own coordinates. For example, moving 6 right
            // and 6 down gives 8.49, which is over 8 and cancels.
            val point = SwingUtilities.convertPoint(event.component, event.point, start.component)
            if (start.point.distance(point) > 8.0) cancelHold()
        }
        override fun mouseReleased(event: MouseEvent) {
            // Read before cancelHold, which clears heldEvent.
            val click = holdForMenu && heldEvent != null && SwingUtilities.isLeftMouseButton(event); cancelHold()
            // The release is converted to the panel's coordinates because it may come from a
            // forwarded child.
            if (click && isEnabled && contains(SwingUtilities.convertPoint(event.component, event.point, this@ConversationButton))) onClick()
            else if (isEnabled) openPopup(event)
        }
        override fun mouseEntered(event: MouseEvent) { if (!hovered) { hovered = true; repaint() } }
        override fun mouseExited(event: MouseEvent) {
            val button = this@ConversationButton
            // Nested conversation components make the raw exit event unreliable; verify after Swing settles.
            SwingUtilities.invokeLater {
                // A failed lookup counts as the pointer being outside; mousePosition is null when
                // the pointer is not over the row.
                val pointerStillInside = runCatching { button.mousePosition != null }.getOrDefault(false)
                if (button.hovered != pointerStillInside) {
                    button.hovered = pointerStillInside
                    button.repaint()
                }
            }
        }
    }

    init {
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        addMouseListener(clickHandler)
        addMouseMotionListener(clickHandler)
    }

    /**
     * Every add overload goes through addImpl, so each child gets forwarded listeners.
     */
    override fun addImpl(component: Component, constraints: Any?, index: Int) {
        super.addImpl(component, constraints, index)
        forwardClicks(component)
    }

    private fun forwardClicks(component: Component) {
        // Buttons, text and scroll panes keep their own mouse handling, and their descendants are
        // not visited.
        if (component is AbstractButton || component is JTextComponent || component is JScrollPane) return
        component.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        component.addMouseListener(clickHandler)
        component.addMouseMotionListener(clickHandler)
        // Only children present now are covered; later additions inside a nested container are
        // not.
        if (component is Container) component.components.forEach(::forwardClicks)
    }

    /**
     * Stops a pending hold so it cannot open a menu for a removed row.
     */
    override fun removeNotify() { cancelHold(); super.removeNotify() }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        // Selection wins over hover.
        when {
            selectedConversation -> {
                g.color = Color(224, 237, 252)
                // Inset 3 px on each side; for example, width 4 gives 1 after coerceAtLeast.
                g.fillRoundRect(3, 3, (width - 6).coerceAtLeast(1), (height - 6).coerceAtLeast(1), 18, 18)
            }
            hovered -> {
                g.color = Color(241, 246, 252)
                g.fillRoundRect(3, 3, (width - 6).coerceAtLeast(1), (height - 6).coerceAtLeast(1), 18, 18)
            }
        }
        if (selectedConversation) {
            g.color = PalColors.BLUE
            // For example, height 60 gives a 40 px bar starting 10 px from the top.
            g.fillRoundRect(1, 10, 4, (height - 20).coerceAtLeast(1), 4, 4)
        }
        g.dispose()
    }
}
