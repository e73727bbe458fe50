/*
 * Bridges a WebRTC callback into coroutines: the observer resumes the captured continuation with
 * the created description, or with an IllegalStateException on failure.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Передаёт результат создания SDP-описания в ожидающую корутину,
 * если она ещё активна.
 */
class CreateDescriptionObserver(
    private val continuation: CancellableContinuation<RTCSessionDescription>,
) : CreateSessionDescriptionObserver {
    override fun onSuccess(description: RTCSessionDescription) {
        // Skips a continuation that was cancelled or already resumed, because resuming it a second
        // time would throw.
        if (continuation.isActive) {
            continuation.resume(description)
        }
    }
    override fun onFailure(error: String) {
        if (continuation.isActive) {
            // A blank error text is replaced by a fixed fallback message.
            continuation.resumeWithException(IllegalStateException(error.ifBlank {
                "WebRTC не создал описание соединения"
            }))
        }
    }
}
