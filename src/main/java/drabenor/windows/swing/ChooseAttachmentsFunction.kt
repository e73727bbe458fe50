package drabenor.windows.swing

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to chooseAttachments. The receiver must be a ConversationDetailPane.
 */
internal class ChooseAttachmentsFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, drabenor.windows.swing.ConversationDetailPane::class.java, "chooseAttachments", "chooseAttachments()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        val pane = receiver as drabenor.windows.swing.ConversationDetailPane
        pane.chooseAttachments()
    }
}
