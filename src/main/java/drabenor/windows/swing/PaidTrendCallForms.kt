/*
 * Receiver-style wrappers that forward to the plain paid-trend helpers, passing the receiver as
 * the first argument, so button.installPaidTrendQuantity(open) and
 * installPaidTrendQuantity(button, open) do the same.
 */
package drabenor.windows.swing

import java.awt.Component
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import drabenor.windows.state.DesktopController

// The receiver call form of the paid-trend helpers: callers use both the extension and the plain
// form. They stand in their own file because both forms in one file clash on the JVM.

internal fun Component.showPaidTrendAmount(controller: DesktopController, kind: String, targetId: String) =
    showPaidTrendAmount(this, controller, kind, targetId)

internal fun JButton.installPaidTrendQuantity(open: () -> Unit) = installPaidTrendQuantity(this, open)

internal fun JPanel.installPaidTrendOverlay(badge: JComponent) = installPaidTrendOverlay(this, badge)
