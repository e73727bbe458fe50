/*
 * Stacks reader pages as CardLayout cards over a base card, showing the newest page or the base
 * when none remain. Closing a page also closes every page opened after it, and a change of scope
 * or removal from the hierarchy closes them all.
 */
package drabenor.windows.swing

import java.awt.CardLayout

import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Hosts reader pages over a base component. An open page replaces the base instead of showing as a dialog.
 */
class WorkspaceReaderHost(private val base: JComponent) : JPanel(CardLayout()) {
    private val pages = mutableListOf<WorkspaceReaderPage>()
    /**
     * Any value other than the current one clears all pages in resetScope.
     */
    private var scope: Any? = null

    init {
        name = "workspaceReaderHost"
        add(base, "base")
    }

    fun resetScope(value: Any?) {
        if (scope != value) {
            clear()
            scope = value
        }
    }

    fun clear() {
        // Closing the first page closes every page, since close removes everything from its index
        // onward.
        pages.firstOrNull()?.let(::close)
    }

    fun back(): Boolean {
        val page = pages.lastOrNull() ?: return false
        close(page)
        return true
    }

    override fun removeNotify() {
        clear()
        super.removeNotify()
    }

    internal fun open(page: WorkspaceReaderPage) {
        pages += page
        add(page.component, page.key)
        (layout as CardLayout).show(this, page.key)
        revalidate(); repaint()
    }

    internal fun close(page: WorkspaceReaderPage) {
        val index = pages.indexOf(page)
        if (index < 0) return
        // Pages close newest first, each removed before its closed callback runs.
        pages.subList(index, pages.size).toList().asReversed().forEach { removed ->
            pages.remove(removed)
            remove(removed.component)
            removed.closed()
        }
        (layout as CardLayout).show(this, pages.lastOrNull()?.key ?: "base")
        revalidate(); repaint()
    }
}
