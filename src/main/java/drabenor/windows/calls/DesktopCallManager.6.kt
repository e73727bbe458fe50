package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrack
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import drabenor.windows.live.PalNativeRoomHandle

class DesktopCallManager private constructor(
    internal val scope: CoroutineScope,
    private val effectsStore: DesktopCallEffectsStore,
) : AutoCloseable {
    companion object {
        // True when the SDP announces a video media section.
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    internal val resourceMutex = Mutex()
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()
    @Volatile internal var callState: DesktopCallUiState? = null
    @Volatile internal var cameraEnabled = false
    @Volatile private var speakerEnabled = false
    internal var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    @Volatile internal var localVideoTrack: VideoTrack? = null
    @Volatile internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    @Volatile private var conferenceActive = false
    @Volatile private var localEffects: DesktopCallEffectsState = effectsStore.state()
    @Volatile private var virtualBackgroundEnabled = false

fun changeCamera(enabled: Boolean) {
    // Only enabling is refused when publishing is disallowed; disabling always proceeds.
    if (enabled && callState?.canPublishVideo == false) return
    val activeState = callState ?: return
    if (conferenceActive) {
        val handle = conferenceRoomHandle ?: return
        // Kept so a failed native toggle restores the flag. The call state changes only on
        // success.
        val previous = cameraEnabled
        cameraEnabled = enabled
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { handle.setVideoEnabled(enabled) }
                signalEffectState()
            }.onSuccess {
                callState = activeState.copy(video = enabled)
                notifyChanged()
            }.onFailure { throwable ->
                cameraEnabled = previous
                setError("Не удалось переключить видео: ${throwable.message}")
                notifyChanged()
            }
        }
        return
    }
    val existingTrack = localVideoTrack
    if (existingTrack != null) {
        cameraEnabled = enabled
        runCatching { existingTrack.setEnabled(enabled) }
        signalEffectState()
        notifyChanged()
        return
    }
    if (!enabled) {
        cameraEnabled = false
        notifyChanged()
        return
    }
    cameraEnabled = true
    // The state is updated optimistically before the track exists. The launch below undoes it on
    // failure.
    callState = activeState.copy(video = true)
    notifyChanged()
    // No local video track yet: create one and renegotiate if it was added to the connection.
    scope.launch {
        runCatching {
            val added = resourceMutex.withLock {
                val current = callState
                // Re-checked under the lock: the call may have changed, or another launch may
                // already have created the track. Either case returns false, so no renegotiation
                // follows.
                if (current?.callId != activeState.callId || localVideoTrack != null) return@withLock false
                val activePeerFactory = peerFactory ?: return@withLock false
                val currentPeerConnection = peerConnection ?: return@withLock false
                createLocalVideo(activePeerFactory, currentPeerConnection)
                true
            }
            // The call may have ended while waiting for the lock.
            if (callState?.callId != activeState.callId) return@runCatching
            signalWithRetry("call.video", activeState.callId) {
                put("video", true)
            }
            // The peer is told about the video either way, but an offer is requested only when
            // this launch added the track.
            if (added) requestOffer(activeState.callId, false)
            signalEffectState()
            notifyChanged()
        }.onFailure { throwable ->
            if (callState?.callId != activeState.callId) return@onFailure
            cameraEnabled = false
            // The video flag is rolled back only if the call had no video before and no track
            // exists, so an existing stream is never marked off.
            if (!activeState.video && localVideoTrack == null) callState = callState?.copy(video = false)
            setError("Не удалось включить камеру: ${throwable.message ?: "камера Windows недоступна"}")
        }
    }
}

fun changeSpeaker(enabled: Boolean) {
    speakerEnabled = enabled
    if (conferenceActive) {
        conferenceAudioDevice?.setSpeakerEnabled(enabled)
        notifyChanged()
        return
    }
    applyDirectPlayout()
    notifyChanged()
}

// Applies the speaker setting to the direct-call playout tracks.
private fun applyDirectPlayout() {
    // Read once so every track gets the same value.
    val enabled = speakerEnabled
    directPlayoutTracks.values.forEach { track ->
        runCatching { track.setEnabled(enabled) }
    }
}

fun selectVirtualBackground(file: File) {
    scope.launch {
        runCatching {
            val asset = effectsStore.replaceBackground(file)
            val loaded = resourceMutex.withLock {
                // Without a processor the file is only validated. A false result fails the check
                // below.
                virtualBackgroundProcessor?.load(asset.file, true)
                    ?: validateDesktopCallBackground(asset.file)
            }
            check(loaded) { "Формат изображения не поддерживается" }
            effectsStore.setBackgroundEnabled(true)
            localEffects = effectsStore.state()
            virtualBackgroundEnabled = true
            signalEffectState()
            notifyChanged()
        }.onFailure { throwable ->
            effectsStore.setBackgroundEnabled(false)
            localEffects = effectsStore.state()
            virtualBackgroundEnabled = false
            notifyChanged()
            setError("Не удалось выбрать видеофон: ${throwable.message ?: "файл повреждён"}")
        }
    }
}
}
