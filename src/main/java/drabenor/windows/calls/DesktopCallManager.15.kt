/*
 * Holds the shared state of a desktop call and a native conference room: UI state, the local video
 * track, the room handle, participant records and video frames keyed by string, media sinks, and
 * completion signals. Fields read across threads are volatile or use concurrent collections, and
 * conferenceMediaLock is exposed as a shared monitor.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.SwingUtilities
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import drabenor.windows.live.PalNativeRoomAudioFrame
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.live.PalNativeRoomParticipant
import drabenor.windows.live.PalNativeRoomVideoFrame

internal class DesktopCallManager : AutoCloseable {
    companion object {
        /**
         * 18,000 milliseconds, that is 18 seconds.
         */
        private const val CONFERENCE_MEDIA_TIMEOUT_MILLIS = 18_000L
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var callSafetyDelegate: Lazy<DesktopCallSafety>
    @Volatile
    internal var callState: DesktopCallUiState? = null
    @Volatile
    internal var localVideoTrack: VideoTrack? = null
    @Volatile
    internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    /**
     * Holds one entry per key, since putting an existing key replaces its value; null keys and
     * values are rejected.
     */
    private val conferenceParticipants = ConcurrentHashMap<String, DesktopConferenceParticipant>()
    private val conferenceVideoFrames = ConcurrentHashMap<String, DesktopConferenceVideoFrame>()
    /**
     * Adding an equal sink twice keeps one copy, and iteration works on a snapshot.
     */
    private val conferenceMediaSinks = CopyOnWriteArraySet<DesktopConferenceMediaSink>()
    private var conferenceVideoPublisher: VideoTrackSink? = null
    @Volatile
    private var conferenceRoomSessionId: String? = null

    /**
     * A CompletableDeferred completes only once; later complete calls return false.
     */
    internal var conferenceRoomConnection: CompletableDeferred<Boolean>? = null

    @Volatile
    private var conferenceRoomFailed = false
    /**
     * Plain object used only as a synchronization monitor.
     */
    internal val conferenceMediaLock = Any()
    private var conferenceMediaReady: CompletableDeferred<Boolean>? = null
    private var conferenceExpectedMedia: Pair<Boolean, Boolean>? = null
    @Volatile
    private var conferenceActive = false
    @Volatile
    private var backgroundSoundEnabled = false







}
