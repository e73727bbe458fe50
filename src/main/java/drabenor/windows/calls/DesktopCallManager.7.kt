package drabenor.windows.calls

import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.model.PalVideoStyle

class DesktopCallManager : AutoCloseable {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other background jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val effectsStore = DesktopCallEffectsStore()
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    internal val resourceMutex = Mutex()
    @Volatile internal var callState: DesktopCallUiState? = null
    @Volatile internal var microphoneEnabled: Boolean = false
    @Volatile internal var cameraEnabled: Boolean = false
    private var backgroundAudioTrack: AudioTrack? = null
    private var videoSource: VideoDeviceSource? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    private var currentVideoDeviceDescriptor: String? = null
    private var availableCameraCount: Int = 0
    @Volatile internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    @Volatile private var conferenceActive: Boolean = false
    @Volatile private var localEffects: DesktopCallEffectsState = effectsStore.state()
    @Volatile private var virtualBackgroundEnabled: Boolean = false
    @Volatile private var backgroundSoundEnabled: Boolean = false

    companion object {
        // True if any SDP media line announces a video stream.
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    fun changeVideoStyle(value: PalVideoStyle) {
        effectsStore.setVideoStyle(value)
        // localEffects is re-read from the store after every change so readers see the store's own
        // snapshot.
        localEffects = effectsStore.state()
        virtualBackgroundProcessor?.setVideoStyle(localEffects.videoStyle)
        notifyChanged()
    }

    fun changeVirtualBackground(enabled: Boolean) {
        val asset = localEffects.background
        if (enabled && asset == null) {
            setError("Сначала выберите изображение для фона")
            return
        }
        val next = enabled && asset != null
        // Without a processor yet, the requested value is stored so it can apply later. Otherwise
        // the processor's result decides, even if it refuses.
        val applied = virtualBackgroundProcessor?.setEnabled(next) ?: next
        virtualBackgroundEnabled = applied
        effectsStore.setBackgroundEnabled(applied)
        localEffects = effectsStore.state()
        signalEffectState()
        notifyChanged()
    }

    fun clearVirtualBackground() {
        // The processor is given no image and left disabled before the stored background is
        // cleared.
        virtualBackgroundProcessor?.load(null, enabled = false)
        virtualBackgroundEnabled = false
        effectsStore.clearBackground()
        localEffects = effectsStore.state()
        signalEffectState()
        notifyChanged()
    }

    fun selectBackgroundSound(file: File) {
        scope.launch {
            runCatching {
                val asset = effectsStore.replaceSound(file)
                // A file the streamer rejects fails this check, so the failure branch turns sound
                // off in the store, streamer and track.
                check(backgroundAudioStreamer.load(asset.file, enabled = true)) { "Формат звука не поддерживается" }
                effectsStore.setSoundEnabled(true)
                localEffects = effectsStore.state()
                backgroundSoundEnabled = true
                runCatching { backgroundAudioTrack?.setEnabled(microphoneEnabled) }
                if (conferenceActive) {
                    // The sound was just enabled, so the third flag simply follows the microphone.
                    conferenceRoomHandle?.setMedia(microphoneEnabled, cameraEnabled, microphoneEnabled)
                }
                signalEffectState()
                notifyChanged()
            }.onFailure { error ->
                effectsStore.setSoundEnabled(false)
                backgroundAudioStreamer.setEnabled(false)
                backgroundSoundEnabled = false
                localEffects = effectsStore.state()
                runCatching { backgroundAudioTrack?.setEnabled(false) }
                notifyChanged()
                setError("Не удалось выбрать фоновый звук: ${error.message ?: "файл повреждён"}")
            }
        }
    }

    fun changeBackgroundSound(enabled: Boolean) {
        val asset = localEffects.sound
        if (enabled && asset == null) {
            setError("Сначала выберите звуковой файл")
            return
        }
        // The streamer's returned state, not the request, is what gets stored and signalled.
        val next = backgroundAudioStreamer.setEnabled(enabled && asset != null)
        backgroundSoundEnabled = next
        effectsStore.setSoundEnabled(next)
        localEffects = effectsStore.state()
        // The background track is only enabled while both the microphone and the sound are on.
        runCatching { backgroundAudioTrack?.setEnabled(microphoneEnabled && next) }
        if (conferenceActive) {
            conferenceRoomHandle?.setMedia(microphoneEnabled, cameraEnabled, microphoneEnabled && next)
        }
        signalEffectState()
        notifyChanged()
    }

    fun clearBackgroundSound() {
        backgroundAudioStreamer.load(null, enabled = false)
        backgroundSoundEnabled = false
        effectsStore.clearSound()
        localEffects = effectsStore.state()
        runCatching { backgroundAudioTrack?.setEnabled(false) }
        if (conferenceActive) {
            conferenceRoomHandle?.setMedia(microphoneEnabled, cameraEnabled, false)
        }
        signalEffectState()
        notifyChanged()
    }

    fun switchCamera() {
        val current = callState ?: return
        scope.launch {
            runCatching {
                resourceMutex.withLock {
                    // A switch queued before the call changed must not touch the new call's
                    // camera, so it is dropped when the call id no longer matches.
                    if (callState?.callId != current.callId) return@withLock
                    val source = videoSource ?: error("Камера ещё не включена")
                    val devices = MediaDevices.getVideoCaptureDevices()
                    availableCameraCount = devices.size
                    if (devices.size < 2) error("На компьютере доступна только одна камера")
                    // An unknown or missing current descriptor counts as index 0. The next device
                    // wraps around: with 3 devices and current index 2, the next is (2 + 1) % 3 =
                    // 0.
                    val currentIndex = devices.indexOfFirst { it.descriptor == currentVideoDeviceDescriptor }
                        .takeIf { it >= 0 } ?: 0
                    val nextDevice = devices[(currentIndex + 1) % devices.size]
                    val capabilities = MediaDevices.getVideoCaptureCapabilities(nextDevice)
                    val capability = selectVideoCapability(capabilities)
                    // The source is stopped before its device and capability are changed, then
                    // restarted.
                    source.stop()
                    try {
                        source.setVideoCaptureDevice(nextDevice)
                        source.setVideoCaptureCapability(capability)
                        source.start()
                        currentVideoDeviceDescriptor = nextDevice.descriptor
                    } catch (error: Throwable) {
                        // Try to bring the previous camera back before reporting the failure.
                        val previousDevice = devices[currentIndex]
                        runCatching {
                            source.setVideoCaptureDevice(previousDevice)
                            source.setVideoCaptureCapability(selectVideoCapability(MediaDevices.getVideoCaptureCapabilities(previousDevice)))
                            source.start()
                        }
                        throw error
                    }
                }
                notifyChanged()
            }.onFailure { error ->
                setError(error.message ?: "Не удалось переключить камеру")
            }
        }
    }

}
