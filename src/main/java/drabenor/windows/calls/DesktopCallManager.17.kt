package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import drabenor.windows.live.PalNativeRoomHandle

/**
 * Owns desktop WebRTC call resources.
 */
class DesktopCallManager : AutoCloseable {
    private val resourceMutex = Mutex()
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    private val diagnostics = DesktopCallDiagnostics()

    @Volatile
    var callState: DesktopCallUiState? = null
        private set

    @Volatile
    private var microphoneEnabled = false

    @Volatile
    private var cameraEnabled = false

    @Volatile
    private var speakerEnabled = false
    private var peerCallId: String? = null
    private var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    private var audioModule: AudioDeviceModule? = null
    private var audioSource: AudioTrackSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioSource: CustomAudioSource? = null
    private var backgroundAudioTrack: AudioTrack? = null

    @Volatile
    private var directSafetyAudio: DesktopDirectSafetyAudio? = null

    @Volatile
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteDescriptionSet = false

    /** Current room for an active conference. */
    @Volatile
    private var conferenceRoomHandle: PalNativeRoomHandle? = null

    /** Conference audio device; mirrors the microphone and speaker state. */
    private var conferenceAudioDevice: DesktopConferenceAudio? = null

    /** Sink that publishes local camera frames to the conference room. */
    private var conferenceVideoPublisher: VideoTrackSink? = null

    /** Guards media track replacement while a conference is committed. */
    private val conferenceMediaLock = Any()

    @Volatile
    private var conferenceActive = false

    suspend fun commitConferenceCapture(
        callId: String,
        sessionId: String,
        microphone: Boolean,
        camera: Boolean,
        room: PalNativeRoomHandle
    ): Unit = resourceMutex.withLock {
        // The context is captured here because the local ensureCurrent is not a suspend function
        // and cannot read it itself.
        val execution = currentCoroutineContext()

        // Fails when the coroutine was cancelled or the conference is no longer the current one.
        fun ensureCurrent() {
            execution.ensureActive()
            // The room is compared by identity, so a newer room for the same callId still counts
            // as stale.
            check(callState?.callId == callId && conferenceRoomHandle === room) {
                "Conference $sessionId is no longer current"
            }
        }

        // Fields are detached under the media lock so no other holder sees a half-closed peer. The
        // returned closure closes the old resources after the lock is released, and it is built
        // only if the conference is still current.
        val abort: () -> Unit = synchronized(conferenceMediaLock) {
            ensureCurrent()
            val oldPeer = peerConnection.also { peerConnection = null }
            val oldAudio = localAudioTrack.also { localAudioTrack = null }
            val oldBackgroundAudio = backgroundAudioTrack.also { backgroundAudioTrack = null }
            val oldBackgroundSource = backgroundAudioSource.also { backgroundAudioSource = null }
            val oldDirectSafetyAudio = directSafetyAudio.also { directSafetyAudio = null }
            directPlayoutTracks.clear()
            val oldRemote = remoteVideoTrack.also { remoteVideoTrack = null }
            val oldModule = audioModule.also { audioModule = null }
            audioSource = null
            remoteDescriptionSet = false
            // pendingIce is also guarded by its own monitor, separate from the media lock.
            synchronized(pendingIce) { pendingIce.clear() }
            return@synchronized {
                DesktopMediaResources.closeQuietly(
                    oldDirectSafetyAudio,
                    oldAudio,
                    oldBackgroundAudio,
                    oldRemote,
                    oldPeer,
                    oldBackgroundSource,
                    oldModule
                )
            }
        }
        // Release the direct-call resources outside the media lock.
        abort()

        // Currency is checked again because the old resources were closed outside the lock and the
        // call may have moved on meanwhile.
        synchronized(conferenceMediaLock) {
            ensureCurrent()
            backgroundAudioStreamer.observe { pcm, bits, rate, channels, frames ->
                if (callState?.callId == callId && conferenceRoomHandle === room) {
                    room.pushAudio(pcm, bits, rate, channels, frames)
                }
            }
            callSafety.changeMedia(callId, "room:$sessionId")
            microphoneEnabled = microphone
            cameraEnabled = camera
            conferenceActive = true
            conferenceAudioDevice?.setMicrophoneEnabled(microphone)
            // The speaker keeps its previous setting, while the microphone takes the committed
            // value.
            conferenceAudioDevice?.setSpeakerEnabled(speakerEnabled)
            // An existing connectedAtMillis is kept so the call duration does not restart. A null
            // callState stays null.
            callState = callState?.copy(
                phase = DesktopCallPhase.CONNECTED,
                connectedAtMillis = callState?.connectedAtMillis ?: System.currentTimeMillis(),
                reconnecting = false
            )
            diagnostics.event(
                "conference_committed",
                "camera" to camera,
                "microphone" to microphone
            )
        }
    }

    /**
     * Starts local video capture for the active conference [callId] and publishes it to the room.
     * Returns false when no conference is active for [callId].
     */
    suspend fun ensureConferenceVideoCapture(callId: String): Boolean =
        resourceMutex.withLock {
            if (callState?.callId != callId || !conferenceActive) return@withLock false
            val room = conferenceRoomHandle ?: return@withLock false
            // An existing track means a publisher is already attached, so no second sink is added.
            if (localVideoTrack != null) return@withLock true
            // The factory is created lazily, reusing one left over from the direct call if
            // present.
            val factory = peerFactory ?: PeerConnectionFactory().also {
                peerFactory = it
                peerCallId = callId
            }
            createLocalVideo(factory, null)
            attachConferenceVideoPublisher(callId, room)
            true
        }

    private fun attachConferenceVideoPublisher(callId: String, room: PalNativeRoomHandle) {
        // If createLocalVideo produced no track, nothing is published.
        val source = localVideoTrack ?: return
        val publisher = VideoTrackSink { frame ->
            try {
                // The track identity check stops a replaced track's sink from pushing into the
                // room.
                if (callState?.callId == callId && conferenceRoomHandle === room && localVideoTrack === source) {
                    room.pushVideo(frame)
                }
            } finally {
                // Every frame is released, including skipped frames and frames where pushVideo
                // throws.
                frame.release()
            }
        }
        conferenceVideoPublisher = publisher
        source.addSink(publisher)
    }

}
