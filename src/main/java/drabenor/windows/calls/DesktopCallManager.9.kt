/*
 * Holds the shared state of a desktop call: acknowledgement deferreds keyed by string, sets of
 * local, remote and conference video sinks, the current tracks and UI state, and a helper that
 * detects video in SDP text.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import drabenor.windows.model.PalConversation

class DesktopCallManager(
    internal val scope: CoroutineScope,
    private val conferenceEndGate: PalCallConferenceEndGate,
) : AutoCloseable {
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    /**
     * Iteration works on a snapshot, so adding or removing a sink never disturbs a loop over the
     * set, and adding one sink twice keeps a single entry.
     */
    private val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()

    /**
     * Volatile, so a write from one thread is seen by reads on other threads without locking.
     */
    @Volatile
    internal var closed = false

    @Volatile
    internal var localVideoTrack: VideoTrack? = null

    private var remoteVideoTrack: VideoTrack? = null

    private val conferenceVideoFrames = ConcurrentHashMap<String, DesktopConferenceVideoFrame>()
    private val conferenceMediaSinks = CopyOnWriteArraySet<DesktopConferenceMediaSink>()

    @Volatile
    var callState: DesktopCallUiState? = null

    private var conferenceAcceptRequestId: String? = null

    @Volatile
    var participantInvitesEnabled: Boolean = false








    companion object {
        /**
         * Matches "m=video 9 UDP/TLS/RTP/SAVPF 96" or "M=VIDEO ..." but not "m=audio ..."; an
         * empty string yields false.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean = sdp.lineSequence().any {
            it.startsWith("m=video ", ignoreCase = true)
        }
    }
}
