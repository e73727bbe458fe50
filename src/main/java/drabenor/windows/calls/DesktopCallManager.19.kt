package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.CopyOnWriteArraySet

class DesktopCallManager : AutoCloseable {

companion object {
    /**
     * Only a media line starting with "m=video " counts; case is ignored.
     */
    internal fun sdpContainsVideo(sdp: String): Boolean =
        sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
}

    @Volatile internal var localVideoTrack: VideoTrack? = null
    @Volatile internal var cameraEnabled = false
    @Volatile internal var error: String? = null
    internal val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    internal val effectsStore: DesktopCallEffectsStore
    private var videoSource: VideoDeviceSource? = null
    private var cameraVideoTrack: VideoTrack? = null
    private var processedVideoSource: CustomVideoSource? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    private var currentVideoDeviceDescriptor: String? = null
    private var availableCameraCount = 0
    private var receiveOnlyVideoSource: CustomVideoSource? = null
    private var receiveOnlyVideoTrack: VideoTrack? = null
    private var videoTransceiver: RTCRtpTransceiver? = null
    @Volatile private var localEffects: DesktopCallEffectsState
    @Volatile private var virtualBackgroundEnabled = false

    private fun createLocalVideo(factory: PeerConnectionFactory, peer: RTCPeerConnection?) {
        val devices = MediaDevices.getVideoCaptureDevices()
        availableCameraCount = devices.size
        // Prefers the last used camera, then the first one. Throws if there is none.
        val device = devices.firstOrNull { it.descriptor == currentVideoDeviceDescriptor } ?: devices.firstOrNull()
            ?: error("Камера Windows не найдена")
        val capabilities = MediaDevices.getVideoCaptureCapabilities(device)
        val capability = selectVideoCapability(capabilities)
        val source = VideoDeviceSource()
        var rawTrack: VideoTrack? = null
        var processedSource: CustomVideoSource? = null
        var processor: DesktopVirtualBackgroundProcessor? = null
        var track: VideoTrack? = null
        try {
            source.setVideoCaptureDevice(device)
            source.setVideoCaptureCapability(capability)
            source.start()
            rawTrack = factory.createVideoTrack("drabenor-camera-raw", source)
            val customSource = CustomVideoSource()
            processedSource = customSource
            val createdProcessor = DesktopVirtualBackgroundProcessor(customSource) { message ->
                error = message
            }
            processor = createdProcessor
            createdProcessor.setVideoStyle(localEffects.videoStyle)
            val selectedBackground = localEffects.background
            // Background stays off unless a background is selected and its asset loads; a load
            // that throws counts as a failed load.
            virtualBackgroundEnabled = localEffects.backgroundEnabled &&
                selectedBackground?.let { asset ->
                    runCatching { createdProcessor.load(asset.file, true) }.getOrDefault(false)
                } == true
            // Writes the failed background load back to the store, so the saved state does not
            // claim an effect that is not running.
            if (!virtualBackgroundEnabled && localEffects.backgroundEnabled) {
                effectsStore.setBackgroundEnabled(false)
                localEffects = effectsStore.state()
            }
            // Raw camera frames pass through the processor, which feeds the source behind the sent
            // track.
            rawTrack.addSink(createdProcessor)
            track = factory.createVideoTrack("drabenor-video", customSource)
            track.setEnabled(cameraEnabled)

            val transceiver = videoTransceiver
            // Reuses the receive-only transceiver by swapping in the real track, then drops the
            // placeholder.
            if (transceiver != null) {
                transceiver.sender.replaceTrack(track)
                transceiver.direction = RTCRtpTransceiverDirection.SEND_RECV
                receiveOnlyVideoTrack?.dispose()
                receiveOnlyVideoSource?.dispose()
                receiveOnlyVideoTrack = null
                receiveOnlyVideoSource = null
            } else {
                // With no peer, the track is built but not attached.
                peer?.addTrack(track, listOf("drabenor"))
            }

            // Fields are set only after every step has succeeded, so a failure leaves the previous
            // state untouched.
            videoSource = source
            cameraVideoTrack = rawTrack
            processedVideoSource = customSource
            virtualBackgroundProcessor = createdProcessor
            currentVideoDeviceDescriptor = device.descriptor
            localVideoTrack = track
            // Attaches sinks registered before this track existed. A failing sink is skipped.
            localVideoSinks.forEach { sink -> runCatching { track.addSink(sink) } }
        } catch (error: Throwable) {
            runCatching { source.stop() }
            processor?.let { activeProcessor ->
                runCatching { rawTrack?.removeSink(activeProcessor) }
            }
            runCatching { processor?.close() }
            runCatching { rawTrack?.dispose() }
            runCatching { track?.dispose() }
            runCatching { processedSource?.dispose() }
            runCatching { source.dispose() }
            throw error
        }
    }

    // Adds a disabled placeholder track so the connection can still receive remote video.
    private fun ensureReceiveOnlyVideo(factory: PeerConnectionFactory, peer: RTCPeerConnection) {
        // Does nothing if a real or placeholder track already exists.
        if (localVideoTrack != null || receiveOnlyVideoTrack != null) return
        val placeholderSource = CustomVideoSource()
        var placeholderTrack: VideoTrack? = null
        try {
            placeholderTrack = factory.createVideoTrack("drabenor-video-recv", placeholderSource)
            placeholderTrack.setEnabled(false)
            val transceiver = peer.addTransceiver(placeholderTrack, RTCRtpTransceiverInit().apply {
                direction = RTCRtpTransceiverDirection.RECV_ONLY
                streamIds = listOf("drabenor")
            })
            videoTransceiver = transceiver
            receiveOnlyVideoSource = placeholderSource
            receiveOnlyVideoTrack = placeholderTrack
        } catch (error: Throwable) {
            runCatching { placeholderTrack?.dispose() }
            runCatching { placeholderSource.dispose() }
            throw error
        }
    }

    // Prefers about 960x540 at 24 fps and penalises anything larger than 1280x720.
    private fun selectVideoCapability(values: List<VideoCaptureCapability>): VideoCaptureCapability {
        if (values.isEmpty()) return VideoCaptureCapability(640, 480, 24)
        return values.filter { capability -> capability.width > 0 && capability.height > 0 && capability.frameRate > 0 }
            .minByOrNull { capability ->
                val pixelDistance = kotlin.math.abs(capability.width.toLong() * capability.height - 960L * 540L)
                val frameRatePenalty = kotlin.math.abs(capability.frameRate - 24) * 80_000L
                val largePenalty = if (capability.width <= 1280 && capability.height <= 720) 0L else 5_000_000L
                pixelDistance + frameRatePenalty + largePenalty
            } ?: values.first()
    }

}
