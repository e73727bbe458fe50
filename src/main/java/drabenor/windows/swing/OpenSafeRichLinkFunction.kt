package drabenor.windows.swing

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to openSafeRichLink. The receiver must be a ConversationDetailPane.
 */
internal class OpenSafeRichLinkFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, drabenor.windows.swing.ConversationDetailPane::class.java, "openSafeRichLink", "openSafeRichLink(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p0: kotlin.String) {
        val pane = receiver as drabenor.windows.swing.ConversationDetailPane
        pane.openSafeRichLink(p0)
    }
}
