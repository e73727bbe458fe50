/*
 * Holds the state of a desktop call and the hooks it signals through. The manager is built from
 * two callbacks, one reporting whether the signal channel is connected and one sending a JSON
 * signal, plus helpers for diagnostics and warnings.
 */
package drabenor.windows.calls

import java.awt.Toolkit
import javax.swing.SwingUtilities
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.data.parseUser
import drabenor.windows.model.PalConversation

class DesktopCallManager(
    private val isSignalConnected: () -> Boolean,
    private val sendSignal: (JSONObject) -> Boolean,
    internal val diagnostics: DesktopCallDiagnostics = DesktopCallDiagnostics(),
    internal val callWarnings: DesktopCallWarnings = DesktopCallWarnings(),
) : AutoCloseable {
    companion object {
        /**
         * Matches a line starting with "m=video " in any letter case. For example, "m=video 9
         * UDP/TLS/RTP/SAVPF 96" gives true, and SDP with only "m=audio" lines gives false.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { line -> line.startsWith("m=video ", ignoreCase = true) }

        val DIAGNOSTIC_SIGNAL_TYPES = setOf(
            "call.invite",
            "call.accept",
            "call.busy",
            "call.reject",
            "call.end",
            "call.offer",
            "call.answer",
            "call.ice",
            "call.error",
            "call.unavailable",
            "call.conference-migrate",
            "call.conference-ready",
            "call.conference-cancel",
            "call.conference-activate",
            "call.claimed",
        )
    }

    @Volatile
    internal var callState: DesktopCallUiState? = null
        private set
    @Volatile
    private var error: String? = null
    @Volatile
    internal var microphoneEnabled = true
        private set
    @Volatile
    internal var cameraEnabled = false
        private set
    @Volatile
    private var speakerEnabled = true
    @Volatile
    private var safetyWarning: String? = null

    /**
     * Each deferred completes once with a Boolean and stays null until assigned.
     */
    internal var conferenceReadySignal: CompletableDeferred<Boolean>? = null
    private var conferenceActivateSignal: CompletableDeferred<Boolean>? = null
    @Volatile
    private var remoteBackgroundEffectEnabled = false
    @Volatile
    private var remoteSoundEffectEnabled = false

}
