/*
 * Swing action that, when fired, calls doClick on the wrapped submit button, so that button's own
 * listeners run as if it were clicked.
 */
package drabenor.windows.swing

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JButton

// Triggers the login card's submit button.
class LoginSubmitAction internal constructor(
	private val submit: JButton
) : AbstractAction() {
	override fun actionPerformed(event: ActionEvent) {
		submit.doClick()
	}
}
