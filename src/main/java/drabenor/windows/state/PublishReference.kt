package drabenor.windows.state

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps publish() as a no-argument function; the receiver must be a DesktopController.
 */
internal class PublishReference(receiver: kotlin.Any?) : FunctionReferenceImpl(0, receiver, DesktopController::class.java, "publish", "publish()V", 0), () -> kotlin.Unit { override fun invoke() { (this.receiver as DesktopController).publish() } }
