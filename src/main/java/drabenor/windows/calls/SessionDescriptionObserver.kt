/*
 * Each callback resumes the suspended caller once, with success or with an exception.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.SetSessionDescriptionObserver
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the waiting coroutine from libwebrtc's description callbacks.
 */
internal class SessionDescriptionObserver(
    private val continuation: CancellableContinuation<Unit>,
) : SetSessionDescriptionObserver {
    override fun onSuccess() {
        // The isActive check skips resuming a continuation that was already cancelled or resumed,
        // since resuming twice throws.
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onFailure(error: String) {
        if (continuation.isActive) {
            // A blank libwebrtc error is replaced by a fixed fallback message.
            continuation.resumeWithException(IllegalStateException(error.ifBlank {
                "WebRTC не принял описание соединения"
            }))
        }
    }
}
