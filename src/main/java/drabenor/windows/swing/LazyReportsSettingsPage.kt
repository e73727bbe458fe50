/*
 * Shows a moderation workspace panel, building it only on first activation and reactivating or
 * deactivating the same instance on later toggles. Closing is final: it closes and drops the
 * workspace and empties the panel, and later activation calls are ignored.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import javax.swing.JPanel
import drabenor.windows.state.DesktopController

class LazyReportsSettingsPage(
    private val controller: DesktopController
) : JPanel(BorderLayout()), AutoCloseable {
    private var workspace: ArkServicesWorkspace? = null
    private var active = false
    private var closed = false

    var onBack: () -> Unit = {}

    init {
        isOpaque = false
    }

    fun setPageActive(value: Boolean) {
        if (closed || active == value) {
            return
        }
        active = value
        if (value) {
            val existing = workspace
            if (existing == null) {
                // The lambda reads onBack when invoked, so a handler assigned after creation is
                // still used.
                ArkServicesWorkspace(controller, ArkWorkspacePage.MODERATION, { onBack() }, true).also {
                    add(it, BorderLayout.CENTER)
                    workspace = it
                }
            } else {
                existing.activate(ArkWorkspacePage.MODERATION)
            }
        } else {
            workspace?.deactivate()
        }
        revalidate()
        repaint()
    }

    override fun close() {
        closed = true
        active = false
        workspace?.close()
        workspace = null
        removeAll()
    }
}
