package drabenor.windows.swing

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Two-argument bound reference to applyDraftFormat. The second string may be null and is passed on
 * unchanged.
 */
internal class ApplyDraftFormatFunction(receiver: Any) : FunctionReferenceImpl(2, receiver, drabenor.windows.swing.ConversationDetailPane::class.java, "applyDraftFormat", "applyDraftFormat(Ljava/lang/String;Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function2<kotlin.String, kotlin.String?, kotlin.Unit> {
    override fun invoke(p0: kotlin.String, p1: kotlin.String?) {
        val pane = receiver as drabenor.windows.swing.ConversationDetailPane
        pane.applyDraftFormat(p0, p1)
    }
}
