package drabenor.windows.swing

import kotlin.jvm.internal.FunctionReferenceImpl

import drabenor.windows.model.PalMessage

/**
 * Bound reference to scrollToMessage. The receiver must be a ConversationDetailPane.
 */
internal class ScrollToMessageFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, drabenor.windows.swing.ConversationDetailPane::class.java, "scrollToMessage", "scrollToMessage(Lpalcont/windows/model/PalMessage;)V", 0), kotlin.jvm.functions.Function1<PalMessage, kotlin.Unit> {
    override fun invoke(p0: PalMessage) {
        val pane = receiver as drabenor.windows.swing.ConversationDetailPane
        pane.scrollToMessage(p0)
    }
}
