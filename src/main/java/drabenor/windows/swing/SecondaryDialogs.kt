package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import drabenor.windows.localization.DesktopI18n

/**
 * linkedMapOf keeps insertion order, so iteration yields these reasons in the order written.
 */
private val contentReportReasons = linkedMapOf(
    "spam" to "Спам или навязчивая реклама",
    "abuse" to "Оскорбления, травля или преследование",
    "threats" to "Угрозы или призывы к насилию",
    "sexual_content" to "Недопустимый сексуальный контент",
    "illegal_content" to "Предположительно незаконный материал",
    "fraud" to "Мошенничество или выдача себя за другого",
    "personal_data" to "Публикация чужих персональных данных",
    "other" to "Другая причина",
)

private var activeWindowsUpdateDialog: JDialog? = null

/** Shows the given actions in a styled popup menu at the given point of the anchor. */
fun showPopupMenu(anchor: Component, x: Int, y: Int, actions: List<PopupAction>) {
    val popup = JPopupMenu()
    popup.border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 12),
        BorderFactory.createEmptyBorder(5, 5, 5, 5),
    )
    actions.forEach { action ->
        val label = DesktopI18n.text(action.title)
        // Without an explicit icon, a glyph icon is drawn in the danger colour for destructive
        // actions.
        val item = JMenuItem(label, action.icon ?: LineIcon(action.glyph, if (action.destructive) PalColors.DANGER else PalColors.MUTED, 18))
        item.font = palFont(13, action.destructive)
        item.foreground = if (action.destructive) PalColors.DANGER else PalColors.INK
        item.preferredSize = Dimension(250, 37)
        item.iconTextGap = 11
        item.isEnabled = action.enabled
        item.addActionListener { action.action() }
        popup.add(item)
    }
    popup.show(anchor, x, y)
}

/** Attaches the same context menu to a component and all of its current descendants. */
fun installPopupHandler(component: Component, actions: () -> List<PopupAction>) {
    // A component marked as owning its context menu is skipped with its whole subtree, so its own
    // menu is not doubled.
    if (component is JComponent && component.getClientProperty("drabenor.ownsContextMenu") == true) {
        return
    }
    val listener = object : MouseAdapter() {
        private fun open(event: MouseEvent) {
            // Popup trigger comes on press on some platforms and on release on others, so both
            // handlers check it; the menu opens once per gesture.
            if (event.isPopupTrigger) {
                val result = actions()
                // An empty action list opens no menu at all.
                if (result.isNotEmpty()) showPopupMenu(event.component, event.x, event.y, result)
            }
        }
        override fun mousePressed(event: MouseEvent) = open(event)
        override fun mouseReleased(event: MouseEvent) = open(event)
    }
    component.addMouseListener(listener)
    // Only children present now get the listener; calling again adds a second listener to each
    // component.
    if (component is Container) component.components.forEach { child -> installPopupHandler(child, actions) }
}

/** Attaches the context menu to the component only, not to its children. */
fun installPopupHandlerSelf(component: Component, actions: () -> List<PopupAction>) {
    val listener = object : MouseAdapter() {
        private fun open(event: MouseEvent) {
            if (event.isPopupTrigger) {
                val result = actions()
                if (result.isNotEmpty()) showPopupMenu(event.component, event.x, event.y, result)
            }
        }
        override fun mousePressed(event: MouseEvent) = open(event)
        override fun mouseReleased(event: MouseEvent) = open(event)
    }
    component.addMouseListener(listener)
}

fun copyText(value: String) {
    // With a null owner, nothing is notified when other content later replaces this text.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(value), null)
}
