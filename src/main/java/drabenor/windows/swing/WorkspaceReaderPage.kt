package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.util.UUID
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * A reader page made of a header row (back button, title, action slot, subtitles) over a content
 * area. It is shown through a host and tied to the controller's current session.
 */
internal class WorkspaceReaderPage(
    private val host: WorkspaceReaderHost,
    private val controller: DesktopController,
    title: String,
    useScroll: Boolean,
    private val previousDialog: JDialog? = null
) {
    /**
     * A random UUID, so each page instance gets its own key.
     */
    internal val key: String = UUID.randomUUID().toString()
    val component: JPanel = JPanel(BorderLayout())
    val headerActions: JPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0))
    private val subtitles: JPanel = JPanel().also { it.layout = BoxLayout(it, BoxLayout.Y_AXIS) }
    val content: PalPageBackgroundPanel = PalPageBackgroundPanel()
    val body: ScrollableColumn = ScrollableColumn()
    private val closeActions = mutableListOf<() -> Unit>()
    /**
     * Holds the controller listener registered in openAfterShown; closed() closes it and sets it
     * back to null.
     */
    private var subscription: AutoCloseable? = null
    /**
     * Set to true by openAfterShown and back to false by closed(). It blocks a second open and
     * cancels the deferred open action if the page closes first.
     */
    var isOpen: Boolean = false
        private set

    init {
        component.name = "workspaceReaderPage"
        headerActions.isOpaque = false
        subtitles.isOpaque = false
        body.isOpaque = false
        body.border = BorderFactory.createEmptyBorder(18, 24, 18, 24)

        // Header grid: column 0 holds the back button, column 1 the title, which takes all extra
        // width (weightx 1.0), and column 2 the actions. Row 1 places the subtitles under the
        // title column.
        val header = JPanel(GridBagLayout()).also {
            it.background = PalColors.SURFACE
            it.useAppearanceButtonRole(AppearanceButtonRole.TOP)
            it.border = BorderFactory.createEmptyBorder(10, 14, 10, 18)
        }
        val back = outlinedButton("Назад") { dispose() }.also {
            it.name = "readerBack"
            it.toolTipText = "Назад · Alt+←"
            it.font = palFont(17, bold = true)
        }
        header.add(
            back,
            GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BASELINE,
                GridBagConstraints.NONE, Insets(0, 0, 0, 12), 0, 0
            )
        )
        header.add(
            rawLabel(title, 17, PalColors.INK, bold = true).also {
                // A minimum width of 0 lets a long title shrink instead of pushing the header
                // actions out, while keeping its height.
                it.minimumSize = Dimension(0, it.preferredSize.height)
            },
            GridBagConstraints(
                1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.BASELINE,
                GridBagConstraints.HORIZONTAL, Insets(0, 0, 0, 0), 0, 0
            )
        )
        header.add(
            headerActions,
            GridBagConstraints(
                2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
                GridBagConstraints.NONE, Insets(0, 12, 0, 0), 0, 0
            )
        )
        header.add(
            subtitles,
            GridBagConstraints(
                1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, Insets(0, 0, 0, 0), 0, 0
            )
        )
        component.add(header, BorderLayout.NORTH)
        component.add(content, BorderLayout.CENTER)
        // Without scrolling, body is never attached, and callers fill content directly.
        if (useScroll) content.add(scrollPane(body), BorderLayout.CENTER)
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Alt+Left work while focus is anywhere inside
        // the page.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke("alt LEFT"), "reader-back")
        component.actionMap.put("reader-back", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = dispose()
        })
    }

    fun onClose(action: () -> Unit) { closeActions += action }

    /**
     * Subtitles stack vertically in the order this is called.
     */
    fun subtitle(value: String) {
        subtitles.add(rawLabel(value, 12, PalColors.MUTED))
    }

    fun openAfterShown(action: () -> Unit) {
        // A repeated call does nothing, so the host open and the listener happen once per page.
        if (isOpen) return
        isOpen = true
        host.open(this)
        previousDialog?.dispose()
        // Close the page once the controller switches to a different session.
        val account = controller.session?.let(DesktopSessionFence::capture)
        subscription = controller.addListener { state ->
            if (account != null && !account.matches(state.session)) dispose() else component.repaint()
        }
        DesktopI18n.localize(component)
        // The action runs after the current event. It is skipped if the page was closed in the
        // meantime.
        SwingUtilities.invokeLater { if (isOpen) action() }
    }

    /**
     * Only asks the host to close the page; the flag, listener and close actions are reset in
     * closed().
     */
    fun dispose() = host.close(this)

    fun closeForChat() {
        // The owning dialog is looked up before dispose, while the component may still sit inside
        // it.
        val ownerDialog = SwingUtilities.getWindowAncestor(component) as? JDialog
        dispose()
        ownerDialog?.dispose()
    }

    internal fun closed() {
        isOpen = false
        subscription?.close()
        subscription = null
        // Iterates over a copy, so an action that calls onClose does not change the list mid-loop.
        // The following clear() also drops such late additions.
        closeActions.toList().forEach { it() }
        closeActions.clear()
    }
}
