package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.video.VideoTrack
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import drabenor.windows.live.PalNativeRoomHandle

class DesktopCallManager(
    appVersion: String,
    private val endConference: suspend (String, Long, String) -> Unit,
    private val createConferenceAudio: ((ByteArray, Int, Int, Int, Int) -> Unit) -> DesktopConferenceAudio,
    callEffectsStore: DesktopCallEffectsStore = DesktopCallEffectsStore()
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed background launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val diagnostics = DesktopCallDiagnostics(scope, appVersion)
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    private val resourceMutex = Mutex()
    @Volatile private var cameraEnabled = false
    private var peerCallId: String? = null
    private var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    @Volatile private var localVideoTrack: VideoTrack? = null
    @Volatile private var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    @Volatile private var conferenceRoomSessionId: String? = null
    private val conferenceMediaLock = Any()
    private var hostedConferenceRevision: Long? = null
    @Volatile private var localEffects = callEffectsStore.load()
    @Volatile private var backgroundSoundEnabled = false

    // Ends the hosted conference in the background; failures are ignored.
    private fun endHostedConferenceAsync(sessionId: String?) {
        val revision = hostedConferenceRevision ?: return
        val hostedSessionId = sessionId ?: return
        // The revision is cleared before launching, so a repeated call for the same conference
        // sends no second end request.
        hostedConferenceRevision = null
        scope.launch { runCatching { endConference(hostedSessionId, revision, "call-end:${UUID.randomUUID()}") } }
    }

    /**
     * DELIVERED maps to an empty string because it is not a failure.
     */
    private fun signalFailureMessage(delivery: DesktopSignalDelivery, action: String) = when (delivery) { DesktopSignalDelivery.RECIPIENT_UNAVAILABLE -> "Собеседник недоступен для $action"; DesktopSignalDelivery.CONNECTION_UNAVAILABLE -> "Нет связи с сервером для $action"; DesktopSignalDelivery.ACK_TIMEOUT -> "Сервер не подтвердил $action"; DesktopSignalDelivery.CALL_ENDED -> "Звонок уже завершён"; DesktopSignalDelivery.DELIVERED -> "" }
    private fun groupCallTransitionErrorMessage(failure: Throwable) = if (failure.message.equals("Not Found", ignoreCase = true)) "Групповые звонки временно недоступны. Повторите позже" else failure.message ?: "Не удалось перейти в групповой звонок"

    private suspend fun prepareConferenceCapture(callId: String, microphone: Boolean, requestedCamera: Boolean, expectedRoom: PalNativeRoomHandle): Boolean {
        val execution = currentCoroutineContext()

        // Aborts when the coroutine is cancelled or the conference room has changed meanwhile.
        fun ensureCurrent() {
            execution.ensureActive()
            if (conferenceRoomHandle !== expectedRoom) {
                throw CancellationException("Conference capture for $callId is no longer current")
            }
        }

        return resourceMutex.withLock {
            ensureCurrent()
            val room = requireNotNull(conferenceRoomHandle)
            val sessionId = requireNotNull(conferenceRoomSessionId)
            peerCallId = callId
            val audio = createConferenceAudio { data, bitsPerSample, sampleRate, channels, frames -> sendConferenceAudioFrame(callId, room, sessionId, data, bitsPerSample, sampleRate, channels, frames) }.also {
                // If any check or start fails, the new audio device is closed before rethrowing,
                // so it is never left open or unreferenced.
                try {
                    ensureCurrent()
                    it.start(playbackEnabled = false, captureEnabled = false)
                    // The room is rechecked under conferenceMediaLock so the device is published
                    // only while its room is still current; a stale device is never stored.
                    synchronized(conferenceMediaLock) {
                        ensureCurrent()
                        conferenceAudioDevice = it
                    }
                } catch (error: Throwable) {
                    it.close()
                    throw error
                }
            }
            diagnostics.event("conference_devices_ready", "microphone" to microphone)
            // Background sound is loaded only when no peer connection exists; a load failure or
            // missing sound leaves it disabled.
            if (peerConnection == null) {
                backgroundSoundEnabled = localEffects.soundEnabled && localEffects.sound?.let { effect ->
                    runCatching { backgroundAudioStreamer.load(effect.file, looping = true) }.getOrDefault(false)
                } ?: false
            }
            ensureCurrent()
            // The result is false when the camera was not requested or publishing failed.
            val enabled = requestedCamera && run {
                runCatching { ensureCurrent(); if (localVideoTrack == null) createLocalVideo(peerFactory ?: PeerConnectionFactory().also { peerFactory = it }, null); ensureCurrent(); attachConferenceVideoPublisher(callId, room) }
                    .onFailure {
                        // runCatching would swallow cancellation, so it is rethrown; only real
                        // camera failures fall back to an audio-only call.
                        if (it is CancellationException) throw it
                        // A superseded attempt stops here and does not touch cameraEnabled or the
                        // error state.
                        ensureCurrent()
                        this@DesktopCallManager.cameraEnabled = false
                        setError("Камера Windows недоступна; групповой звонок продолжен со звуком")
                    }.isSuccess
            }
            enabled
        }
    }

    companion object {
        /**
         * The trailing space is required, so "m=video 9 UDP/TLS/RTP/SAVPF 96" matches and
         * "m=videox" does not.
         */
        internal fun sdpContainsVideo(sdp: String) =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }
}
