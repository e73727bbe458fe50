package drabenor.windows.swing

import java.awt.Component
import java.awt.Container

import javax.swing.JDialog
import javax.swing.SwingUtilities

import drabenor.windows.state.DesktopController

/**
 * Opens a reader page in the nearest enclosing [WorkspaceReaderHost], or else in a visible host of
 * the owner windows of the enclosing dialog. Otherwise shows a notice and returns null.
 */
internal fun workspaceReader(
    parent: Component,
    controller: DesktopController,
    title: String,
    useScroll: Boolean = false
): WorkspaceReaderPage? {
    var ancestor: Component? = parent
    while (ancestor != null) {
        // The nearest enclosing host wins.
        if (ancestor is WorkspaceReaderHost) return WorkspaceReaderPage(ancestor, controller, title, useScroll)
        ancestor = ancestor.parent
    }
    // The parent may be the dialog itself.
    val dialog = parent as? JDialog ?: SwingUtilities.getWindowAncestor(parent) as? JDialog
    var owner = dialog?.owner
    while (owner != null) {
        val host = visibleHost(owner)
        // The first owner up the chain with a showing host wins; the dialog is passed along with
        // the page.
        if (host != null) return WorkspaceReaderPage(host, controller, title, useScroll, dialog)
        owner = owner.owner
    }
    controller.showNotice("Откройте публикацию из основного окна ПалКонт")
    return null
}

private fun visibleHost(component: Component): WorkspaceReaderHost? {
    // A hidden component is skipped together with all of its children; the search is depth-first
    // and takes the first match.
    if (!component.isShowing) return null
    (component as? WorkspaceReaderHost)?.let { return it }
    return (component as? Container)?.components?.firstNotNullOfOrNull(::visibleHost)
}
