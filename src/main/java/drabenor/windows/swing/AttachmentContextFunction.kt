package drabenor.windows.swing

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to attachmentContext. The receiver must be a ConversationDetailPane, or invoke
 * throws ClassCastException.
 */
internal class AttachmentContextFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, drabenor.windows.swing.ConversationDetailPane::class.java, "attachmentContext", "attachmentContext()Lpalcont/windows/swing/AttachmentContext;", 0), kotlin.jvm.functions.Function0<drabenor.windows.swing.AttachmentContext> {
    override fun invoke(): drabenor.windows.swing.AttachmentContext {
        val pane = receiver as drabenor.windows.swing.ConversationDetailPane
        return pane.attachmentContext()
    }
}
