/*
 * Holds a desktop call's UI state, error text, microphone, camera and speaker flags, safety
 * warning and closed flag, and checks whether an SDP description offers video.
 */
package drabenor.windows.calls

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import drabenor.windows.model.PalConversation

class DesktopCallManager(
    private val isSignalConnected: () -> Boolean,
    private val scope: CoroutineScope,
    private val diagnostics: DesktopCallDiagnostics,
    private val callWarnings: DesktopCallWarnings = DesktopNoOpCallWarnings,
) : AutoCloseable {
    /**
     * Volatile makes each write visible to other threads at once, but a change spanning several
     * fields is not atomic.
     */
    @Volatile private var callState: DesktopCallUiState? = null
    @Volatile private var error: String? = null
    @Volatile private var microphoneEnabled = false
    @Volatile private var cameraEnabled = false
    @Volatile private var speakerEnabled = false
    @Volatile private var safetyWarning: String? = null
    @Volatile private var closed = false
    companion object {
        /**
         * True if any line starts with "m=video " in any case, so "M=VIDEO 9 UDP/TLS/RTP/SAVPF 96"
         * matches, while audio-only or empty SDP gives false.
         */
        internal fun sdpContainsVideo(sdp: String) = sdp.lineSequence().any {
            it.startsWith("m=video ", ignoreCase = true)
        }
    }



}
