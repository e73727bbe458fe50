package drabenor.windows.swing

import javax.swing.JPopupMenu

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to createDraftSelectionMenu. The receiver must be a ConversationDetailPane, or
 * invoke throws ClassCastException.
 */
internal class DraftSelectionMenuFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, drabenor.windows.swing.ConversationDetailPane::class.java, "createDraftSelectionMenu", "createDraftSelectionMenu()Ljavax/swing/JPopupMenu;", 0), kotlin.jvm.functions.Function0<JPopupMenu> {
    override fun invoke(): JPopupMenu {
        val pane = receiver as drabenor.windows.swing.ConversationDetailPane
        return pane.createDraftSelectionMenu()
    }
}
