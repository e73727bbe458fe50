package drabenor.windows.swing

import kotlin.jvm.internal.FunctionReferenceImpl

import drabenor.windows.state.DesktopController

/**
 * Bound reference to showNotice. The receiver must be a DesktopController, or invoke throws
 * ClassCastException.
 */
internal class ShowNoticeFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, DesktopController::class.java, "showNotice", "showNotice(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p0: kotlin.String) {
        val controller = receiver as DesktopController
        controller.showNotice(p0)
    }
}
