package drabenor.windows.swing

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to clearMessageSelection. The receiver must be a ConversationDetailPane.
 */
internal class ClearMessageSelectionFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, drabenor.windows.swing.ConversationDetailPane::class.java, "clearMessageSelection", "clearMessageSelection()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        val pane = receiver as drabenor.windows.swing.ConversationDetailPane
        pane.clearMessageSelection()
    }
}
