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

/**
 * Owns one conference room at a time; every room callback carries the session id it was opened
 * for, and callbacks whose id no longer matches conferenceRoomSessionId are dropped.
 */
internal class DesktopCallManager : AutoCloseable {
    companion object {
        private const val CONFERENCE_MEDIA_TIMEOUT_MILLIS = 18_000L
    }

    private lateinit var callSafetyDelegate: Lazy<DesktopCallSafety>
    @Volatile
    internal var callState: DesktopCallUiState? = null
    @Volatile
    internal var localVideoTrack: VideoTrack? = null
    @Volatile
    internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    private val conferenceParticipants = ConcurrentHashMap<String, DesktopConferenceParticipant>()
    private val conferenceVideoFrames = ConcurrentHashMap<String, DesktopConferenceVideoFrame>()
    private val conferenceMediaSinks = CopyOnWriteArraySet<DesktopConferenceMediaSink>()
    private var conferenceVideoPublisher: VideoTrackSink? = null
    @Volatile
    private var conferenceRoomSessionId: String? = null

    internal var conferenceRoomConnection: CompletableDeferred<Boolean>? = null

    @Volatile
    private var conferenceRoomFailed = false
    /**
     * Guards conferenceMediaReady, conferenceExpectedMedia, conferenceRoomConnection and the room
     * teardown, so a media request and a close cannot interleave.
     */
    internal val conferenceMediaLock = Any()
    private var conferenceMediaReady: CompletableDeferred<Boolean>? = null
    private var conferenceExpectedMedia: Pair<Boolean, Boolean>? = null
    @Volatile
    private var conferenceActive = false
    @Volatile
    private var backgroundSoundEnabled = false
    private fun handleConferenceParticipant(sessionId: String, value: PalNativeRoomParticipant) {
        if (conferenceRoomSessionId != sessionId) return
        val state = callState
        if (state?.conferenceSessionId != sessionId) return
        val added = !conferenceParticipants.containsKey(value.id)
        conferenceParticipants[value.id] = DesktopConferenceParticipant(
            id = value.id,
            displayName = value.displayName,
            microphone = value.microphone,
            camera = value.camera,
            speaking = value.speaking
        )
        // Only participants with the microphone on are expected to send remote audio.
        callSafety.expectedRemoteParticipants(
            conferenceParticipants.values
                .filter { participant -> participant.microphone }
                .map { participant -> participant.id }
                .toSet()
        )
        // A participant arriving while media is active is bound under the
        // open interval of this room.
        if (added && conferenceActive) {
            callSafety.interval()?.let { interval ->
                if (interval.roomId == sessionId) scheduleProtectionBinding(interval)
            }
        }
        notifyChanged()
    }

    private fun removeConferenceParticipant(sessionId: String, participantId: String) {
        if (conferenceRoomSessionId != sessionId) return
        conferenceParticipants.remove(participantId)
        // Checking isInitialized keeps a removal from creating the safety object just to forget a
        // participant.
        if (callSafetyDelegate.isInitialized()) callSafety.removeRemoteParticipant(participantId)
        conferenceVideoFrames.remove(participantId)
        conferenceAudioDevice?.removeParticipant(participantId)
        conferenceMediaSinks.forEach { sink -> sink.onConferenceParticipantRemoved(participantId) }
        notifyChanged()
    }

    private fun handleConferenceAudio(sessionId: String, frame: PalNativeRoomAudioFrame) {
        if (conferenceRoomSessionId != sessionId || !conferenceActive) return
        callSafety.accept(
            direction = DesktopCallAudioDirection.REMOTE,
            pcm16 = frame.pcm16,
            bitsPerSample = 16,
            sampleRate = frame.sampleRate,
            channels = frame.channels,
            frames = frame.frames,
            peerKey = frame.participantId,
            interval = "room:$sessionId",
            trackId = frame.trackId,
            callId = callState?.callId
        )
        conferenceAudioDevice?.accept(frame)
    }

    private fun handleConferenceVideo(sessionId: String, frame: PalNativeRoomVideoFrame) {
        if (conferenceRoomSessionId != sessionId) return
        val value = DesktopConferenceVideoFrame(
            participantId = frame.participantId,
            displayName = frame.participantName,
            image = frame.image,
            rotation = frame.rotation
        )
        // put returns null only for a participant's first frame, which is what marks it as added.
        val added = conferenceVideoFrames.put(frame.participantId, value) == null
        val notifyVideo = Runnable {
            // Checked again on the Swing thread: if the room closed or a newer frame replaced this
            // one before the runnable ran, this frame is not delivered.
            if (conferenceRoomSessionId == sessionId &&
                conferenceVideoFrames[frame.participantId] === value
            ) {
                conferenceMediaSinks.forEach { sink -> sink.onConferenceVideoFrame(value) }
            }
        }
        if (SwingUtilities.isEventDispatchThread()) notifyVideo.run()
        else SwingUtilities.invokeLater(notifyVideo)
        // Only a participant's first frame changes the room state.
        if (added) notifyChanged()
    }

    suspend fun activateConferenceMedia(
        sessionId: String,
        microphone: Boolean,
        camera: Boolean,
        room: PalNativeRoomHandle? = conferenceRoomHandle
    ): Boolean {
        room ?: return false
        val ready = CompletableDeferred<Boolean>()
        synchronized(conferenceMediaLock) {
            // A stale session, a swapped handle or a failed room gives false without touching the
            // room.
            if (conferenceRoomSessionId != sessionId ||
                conferenceRoomHandle !== room || conferenceRoomFailed
            ) return false
            conferenceExpectedMedia = microphone to camera
            // A newer request supersedes an older one; the older waiter is cancelled instead of
            // being left pending.
            conferenceMediaReady?.cancel()
            conferenceMediaReady = ready
        }
        return try {
            // True only if setMedia accepts and the ready signal completes with true within 18 s;
            // a timeout yields null and so false.
            room.setMedia(
                microphone = microphone,
                camera = camera,
                systemAudio = microphone && backgroundSoundEnabled
            ) && withTimeoutOrNull(CONFERENCE_MEDIA_TIMEOUT_MILLIS) {
                ready.await()
            } == true
        } finally {
            synchronized(conferenceMediaLock) {
                // Clears the pending state only if no newer request has replaced it, so a finished
                // request never wipes a newer one.
                if (conferenceMediaReady === ready) {
                    conferenceMediaReady = null
                    conferenceExpectedMedia = null
                }
            }
        }
    }

    internal fun closeConferenceConnection(expected: CompletableDeferred<Boolean>) {
        synchronized(conferenceMediaLock) {
            // A connection attempt that has been superseded cannot close the room that replaced
            // it.
            if (conferenceRoomConnection === expected) closeConferenceRoom()
        }
    }

    private fun closeConferenceRoom(expectedSessionId: String? = null) {
        synchronized(conferenceMediaLock) {
            // A null expectedSessionId closes whatever room is open.
            if (expectedSessionId != null && conferenceRoomSessionId != expectedSessionId) return
            // Clearing the session id first makes late callbacks from the retiring room fail their
            // session checks.
            conferenceRoomSessionId = null
            conferenceActive = false
            conferenceRoomConnection?.cancel()
            conferenceRoomConnection = null
            conferenceRoomFailed = false
            // The lock is already held here; re-entering it on the same thread does not block.
            synchronized(conferenceMediaLock) {
                conferenceMediaReady?.cancel()
                conferenceMediaReady = null
                conferenceExpectedMedia = null
            }
            val retiring = conferenceRoomHandle
            conferenceRoomHandle = null
            retiring?.close()
            val retiringAudio = conferenceAudioDevice
            conferenceAudioDevice = null
            val retiringPublisher = conferenceVideoPublisher
            conferenceVideoPublisher = null
            // Retiring the audio device and video publisher runs on a virtual
            // thread so the caller is not blocked.
            val retiringVideo = localVideoTrack
            // The local video track is captured but left in place; a retire thread starts only
            // when there is an audio device or a publisher to retire.
            if (retiringAudio != null || retiringPublisher != null) {
                Thread.ofVirtual().name("DrabeNor-group-retire").start {
                    runBlocking {
                        retireConferenceRoom(retiringVideo, retiringPublisher, retiringAudio)
                    }
                }
            }
            conferenceParticipants.clear()
            conferenceVideoFrames.clear()
            val clearVideo = Runnable {
                // Skips the clear if frames from a newly opened room arrived before this runnable
                // ran.
                if (conferenceVideoFrames.isEmpty()) {
                    conferenceMediaSinks.forEach { sink -> sink.onConferenceCleared() }
                }
            }
            if (SwingUtilities.isEventDispatchThread()) clearVideo.run()
            else SwingUtilities.invokeLater(clearVideo)
        }
    }
}
