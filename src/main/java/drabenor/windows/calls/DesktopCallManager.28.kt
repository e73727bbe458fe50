package drabenor.windows.calls

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.model.PalVideoStyle

class DesktopCallManager : AutoCloseable {
    companion object {
        val DIAGNOSTIC_SIGNAL_TYPES: Set<String>

        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    internal val diagnostics: DesktopCallDiagnostics
    private class ConferenceReplacement(val callId: String, val sessionId: String)
    private val remoteVideoProbe: VideoTrackSink
    private val effectsStore: DesktopCallEffectsStore
    private val backgroundAudioStreamer: DesktopBackgroundAudioStreamer
    /**
     * Copy-on-write lets the sinks be iterated while others add or remove them concurrently.
     */
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    @Volatile
    internal var callState: DesktopCallUiState? = null
    @Volatile
    internal var microphoneEnabled: Boolean
    @Volatile
    internal var cameraEnabled: Boolean
    @Volatile
    internal var closed = false
    private var backgroundAudioTrack: AudioTrack? = null
    @Volatile
    internal var localVideoTrack: VideoTrack? = null
    @Volatile
    internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    @Volatile
    private var conferenceRoomSessionId: String? = null
    @Volatile
    private var conferenceRoomFailed = false
    internal val conferenceMediaLock = Any()
    @Volatile
    private var conferenceActive = false
    @Volatile
    private var virtualBackgroundEnabled = false
    @Volatile
    private var localEffects: DesktopCallEffectsState
    @Volatile
    private var backgroundSoundEnabled = false

    // Runs the action under the media lock only while the room launch is still current.
    private fun deliverToConferenceRoom(
        callId: String,
        sessionId: String,
        connected: CompletableDeferred<Boolean>,
        action: () -> Unit
    ) {
        // Holding the lock keeps the currency check and the action atomic with respect to other
        // media-lock holders.
        synchronized(conferenceMediaLock) {
            if (launchConferenceRoomCurrent(callId, sessionId, connected)) {
                action()
            }
        }
    }

    private fun pushConferenceMicrophone(
        callId: String,
        room: PalNativeRoomHandle,
        sessionId: String,
        data: ByteArray,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int
    ) {
        // The frame is dropped unless the call, the exact room handle and the active flag all
        // still match. The safety check sees the frame before the room does.
        if (callState?.callId == callId && conferenceRoomHandle === room && conferenceActive) {
            callSafety.accept(
                DesktopCallAudioDirection.LOCAL, data, bitsPerSample, sampleRate, channels, frames,
                label = "room:$sessionId",
                callId = callId
            )
            // The byte array is read as little-endian PCM.
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            room.pushMicrophone(buffer, bitsPerSample, sampleRate, channels, frames)
        }
    }

    private fun ensureConferenceCaptureCurrent(
        execution: CoroutineContext,
        callId: String,
        expectedRoom: PalNativeRoomHandle?
    ) {
        // Coroutine cancellation is checked first, so it wins over the state checks below.
        execution.ensureActive()
        if (!closed && callState?.callId == callId && expectedRoom != null && conferenceRoomHandle === expectedRoom) {
            // A failed room raises IllegalStateException rather than cancellation, so the failure
            // surfaces as an error instead of a quiet exit.
            check(!conferenceRoomFailed) { "Групповая комната отключилась во время подготовки" }
            return
        }
        // Thrown as CancellationException so coroutine callers treat a stale capture as cancelled
        // rather than failed.
        throw CancellationException("Conference capture no longer belongs to this call")
    }

    // Tears down the direct call media once the conference takes over; each step is best effort.
    private fun releaseDirectMediaForConference(
        safetyAudio: DesktopDirectSafetyAudio?,
        localAudio: AudioTrack?,
        effectAudio: AudioTrack?,
        remoteVideo: VideoTrack?,
        direct: RTCPeerConnection?,
        effectSource: CustomAudioSource?,
        module: AudioDeviceModule?
    ) {
        // Order matters. Tracks are disabled first, sinks are detached before the peer connection
        // closes, tracks are disposed before their source, and the module stops recording and
        // playout before it is disposed.
        runCatching { localAudio?.setEnabled(false) }
        runCatching { effectAudio?.setEnabled(false) }
        safetyAudio?.close()
        remoteVideoSinks.forEach { sink ->
            runCatching { remoteVideo?.removeSink(sink) }
        }
        // The probe is detached on its own, in addition to the registered sinks.
        runCatching { remoteVideo?.removeSink(remoteVideoProbe) }
        runCatching { direct?.close() }
        runCatching { localAudio?.dispose() }
        backgroundAudioStreamer.bind(null)
        runCatching { effectAudio?.dispose() }
        runCatching { effectSource?.dispose() }
        runCatching { module?.stopRecording() }
        runCatching { module?.stopPlayout() }
        runCatching { module?.dispose() }
    }

    private fun pushConferenceBackground(
        callId: String,
        room: PalNativeRoomHandle?,
        pcm: ByteArray,
        bits: Int,
        rate: Int,
        channels: Int,
        frames: Int
    ) {
        // The explicit null check matters because a null room would otherwise pass the identity
        // test while no room is set.
        if (callState?.callId == callId && conferenceRoomHandle === room && conferenceActive && room != null) {
            room.pushBackground(pcm, bits, rate, channels, frames)
        }
    }

    private fun ensureConferenceCommitCurrent(
        execution: CoroutineContext,
        callId: String,
        room: PalNativeRoomHandle?,
        sessionId: String
    ) {
        execution.ensureActive()
        // A commit needs more than a capture: the session id must still match and the conference
        // audio device must already exist.
        if (!closed &&
            callState?.callId == callId &&
            room != null &&
            conferenceRoomHandle === room &&
            conferenceRoomSessionId == sessionId &&
            conferenceAudioDevice != null
        ) {
            check(!conferenceRoomFailed) { "Групповая комната отключилась во время подготовки" }
            return
        }
        throw CancellationException("Conference commit no longer belongs to this call")
    }

    private fun onIceCredentialsFailed(attempt: Int, reason: String, status: Int) {
        diagnostics.event(
            "ice_credentials_failed",
            "attempt" to attempt,
            "reason" to reason,
            "status" to status
        )
    }

    // Remote PCM arrives as 16-bit mono at 48 kHz.
    private fun acceptRemotePcm(
        callId: String,
        safetyInterval: DrabeNorCallMediaOwnership.Interval?,
        pcm: ByteArray
    ) {
        // Frames are computed as bytes / 2 because each mono 16-bit sample is two bytes: 960 bytes
        // give 480 frames, which is 10 ms at 48 kHz. An odd trailing byte is left out of the
        // count.
        callSafety.accept(
            DesktopCallAudioDirection.REMOTE, pcm, 16, 48000, 1, pcm.size / 2,
            callId = callId,
            interval = safetyInterval
        )
    }

    private fun onVirtualBackgroundFailed(message: String) {
        // The effect is reset to the default style in the store, and the local copy is re-read
        // from the store so both agree before the error and state are signalled.
        virtualBackgroundEnabled = false
        effectsStore.setBackgroundEnabled(false)
        effectsStore.setVideoStyle(PalVideoStyle())
        localEffects = effectsStore.state()
        setError(message)
        signalEffectState()
    }

    private fun requestOfferRollback(connection: RTCPeerConnection, observer: SetSessionDescriptionObserver) {
        // Rollback discards the pending local offer and returns signalling to stable.
        connection.setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""), observer)
    }

    private fun requestOfferCreate(
        connection: RTCPeerConnection,
        options: RTCOfferOptions,
        observer: CreateSessionDescriptionObserver
    ) {
        connection.createOffer(options, observer)
    }

    private fun requestOfferSetLocal(
        connection: RTCPeerConnection,
        offer: RTCSessionDescription,
        observer: SetSessionDescriptionObserver
    ) {
        connection.setLocalDescription(offer, observer)
    }

    private fun JSONObject.putOfferSdp(offer: RTCSessionDescription) {
        put("sdp", offer.sdp)
    }

    private fun setRemoteOfferRollback(connection: RTCPeerConnection, observer: SetSessionDescriptionObserver) {
        // Rolls back the pending local offer so the incoming remote offer is applied from the
        // stable state.
        connection.setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""), observer)
    }

    private fun setRemoteOfferApply(
        connection: RTCPeerConnection,
        sdp: String,
        observer: SetSessionDescriptionObserver
    ) {
        connection.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp), observer)
    }

    private fun setRemoteOfferCreateAnswer(connection: RTCPeerConnection, observer: CreateSessionDescriptionObserver) {
        connection.createAnswer(RTCAnswerOptions(), observer)
    }

    private fun setRemoteOfferSetLocal(
        connection: RTCPeerConnection,
        answer: RTCSessionDescription,
        observer: SetSessionDescriptionObserver
    ) {
        connection.setLocalDescription(answer, observer)
    }

    private fun JSONObject.putAnswerSdp(answer: RTCSessionDescription) {
        put("sdp", answer.sdp)
    }

    private fun setRemoteAnswerApply(
        connection: RTCPeerConnection,
        sdp: String,
        observer: SetSessionDescriptionObserver
    ) {
        connection.setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, sdp), observer)
    }

    private fun JSONObject.putEffectState() {
        // The reported flags are effective values. They are true only when the effect is on and
        // its track and device are live.
        put("backgroundEnabled", virtualBackgroundEnabled && localVideoTrack != null && cameraEnabled)
        put("soundEnabled", backgroundSoundEnabled && microphoneEnabled && backgroundAudioTrack != null)
    }
}
