package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.SwingUtilities
import drabenor.windows.model.PalIceServer

internal class DesktopCallManager(
    private val onChanged: () -> Unit,
) : AutoCloseable {
    private val remoteVideoProbe: VideoTrackSink = VideoTrackSink { }
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    private val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()

    @Volatile internal var callState: DesktopCallUiState? = null
    @Volatile private var error: String? = null
    private var peerCallId: String? = null
    internal var peerConnection: RTCPeerConnection? = null

    private var peerFactory: PeerConnectionFactory? = null
    private var audioModule: AudioDeviceModule? = null
    private var audioSource: AudioTrackSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioSource: CustomAudioSource? = null
    private var backgroundAudioTrack: AudioTrack? = null
    @Volatile private var directSafetyAudio: DesktopDirectSafetyAudio? = null
    private var videoSource: VideoDeviceSource? = null
    private var cameraVideoTrack: VideoTrack? = null
    private var processedVideoSource: CustomVideoSource? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    private var currentVideoDeviceDescriptor: String? = null
    private var availableCameraCount: Int = 0
    @Volatile internal var localVideoTrack: VideoTrack? = null
    private var receiveOnlyVideoSource: CustomVideoSource? = null
    private var receiveOnlyVideoTrack: VideoTrack? = null
    private var videoTransceiver: RTCRtpTransceiver? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteDescriptionSet: Boolean = false
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    private var conferenceVideoPublisher: VideoTrackSink? = null

    companion object {
        /**
         * Matches only a media line starting with "m=video " in any case; "m=video 9
         * UDP/TLS/RTP/SAVPF 96" gives true, an SDP with only "m=audio" lines gives false.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean = sdp
            .lineSequence()
            .any { line -> line.startsWith("m=video ", ignoreCase = true) }
    }

    /**
     * The default peer is read when the call starts, so the connection is still captured after the
     * field is nulled below.
     */
    private fun releasePeerResourcesLocked(peer: RTCPeerConnection? = peerConnection) {
        // Every field is cleared before anything is torn down, so readers see no peer while
        // teardown runs; cleanup then uses only the captured old values.
        val oldConferenceAudio = conferenceAudioDevice
        conferenceAudioDevice = null
        peerConnection = null
        peerCallId = null
        val oldLocalVideo = localVideoTrack
        localVideoTrack = null
        val oldPublisher = conferenceVideoPublisher
        conferenceVideoPublisher = null
        val oldCameraVideo = cameraVideoTrack
        cameraVideoTrack = null
        val oldProcessedVideoSource = processedVideoSource
        processedVideoSource = null
        val oldVideoProcessor = virtualBackgroundProcessor
        virtualBackgroundProcessor = null
        val oldReceiveOnlyVideo = receiveOnlyVideoTrack
        receiveOnlyVideoTrack = null
        val oldReceiveOnlySource = receiveOnlyVideoSource
        receiveOnlyVideoSource = null
        videoTransceiver = null
        val oldRemoteVideo = remoteVideoTrack
        remoteVideoTrack = null
        val oldLocalAudio = localAudioTrack
        localAudioTrack = null
        val oldBackgroundAudio = backgroundAudioTrack
        backgroundAudioTrack = null
        val oldBackgroundAudioSource = backgroundAudioSource
        backgroundAudioSource = null
        val oldDirectSafetyAudio = directSafetyAudio
        directSafetyAudio = null
        directPlayoutTracks.clear()
        val oldVideoSource = videoSource
        videoSource = null
        currentVideoDeviceDescriptor = null
        availableCameraCount = 0
        val oldAudioSource = audioSource
        audioSource = null
        val oldFactory = peerFactory
        peerFactory = null
        val oldAudioModule = audioModule
        audioModule = null
        remoteDescriptionSet = false
        // pendingIce is guarded by its own monitor, matching other users of the list.
        synchronized(pendingIce) {
            pendingIce.clear()
        }

        // Sinks are detached before the tracks feeding them are disposed.
        for (sink in localVideoSinks) {
            runCatching { oldLocalVideo?.removeSink(sink) }
        }
        oldPublisher?.let { publisher ->
            runCatching { oldLocalVideo?.removeSink(publisher) }
        }
        oldVideoProcessor?.let { processor ->
            runCatching { oldCameraVideo?.removeSink(processor) }
        }
        for (sink in remoteVideoSinks) {
            runCatching { oldRemoteVideo?.removeSink(sink) }
        }
        runCatching { oldRemoteVideo?.removeSink(remoteVideoProbe) }
        oldDirectSafetyAudio?.close()

        // Close the connection before disposing the tracks and sources it uses.
        runCatching { peer?.close() }
        // Each release is wrapped in runCatching so one failing dispose does not skip the rest.
        runCatching { oldVideoSource?.stop() }
        runCatching { oldVideoProcessor?.close() }
        runCatching { oldCameraVideo?.dispose() }
        runCatching { oldLocalVideo?.dispose() }
        runCatching { oldProcessedVideoSource?.dispose() }
        runCatching { oldReceiveOnlyVideo?.dispose() }
        runCatching { oldReceiveOnlySource?.dispose() }
        runCatching { oldVideoSource?.dispose() }
        // The streamer is unhooked before the background track and source it uses are disposed.
        backgroundAudioStreamer.bind(null)
        backgroundAudioStreamer.observe(null)
        runCatching { oldBackgroundAudio?.dispose() }
        runCatching { oldBackgroundAudioSource?.dispose() }
        runCatching { oldLocalAudio?.dispose() }
        // The factory and audio module are disposed only after every track and source made from
        // them.
        runCatching { oldFactory?.dispose() }
        runCatching { oldAudioModule?.dispose() }
        runCatching { oldConferenceAudio?.close() }
        // Listeners are told of the change only after teardown ends.
        notifyChanged()
    }

    /**
     * Drops references without disposing them, except that the direct safety audio is closed.
     */
    private fun clearPeerReferences() {
        peerConnection = null
        peerFactory = null
        audioModule = null
        audioSource = null
        localAudioTrack = null
        directSafetyAudio?.close()
        directSafetyAudio = null
        directPlayoutTracks.clear()
        videoSource = null
        cameraVideoTrack = null
        processedVideoSource = null
        virtualBackgroundProcessor = null
        localVideoTrack = null
        backgroundAudioSource = null
        backgroundAudioTrack = null
        receiveOnlyVideoSource = null
        receiveOnlyVideoTrack = null
        videoTransceiver = null
        remoteVideoTrack = null
        peerCallId = null
        remoteDescriptionSet = false
    }

    /**
     * Returns the peer only when both the peer's call id and the UI state's call id match callId;
     * otherwise null.
     */
    fun currentPeer(callId: String): RTCPeerConnection? =
        peerConnection?.takeIf { peerCallId == callId && callState?.callId == callId }

    fun setError(message: String?) {
        error = message
        notifyChanged()
    }

    fun notifyChanged() {
        // onChanged always runs on the Swing event thread, at once if already there, otherwise
        // queued.
        if (SwingUtilities.isEventDispatchThread()) {
            onChanged()
        } else {
            SwingUtilities.invokeLater { onChanged() }
        }
    }

    /**
     * The ICE server's credential becomes the native password, and its urls are copied into a new
     * mutable list.
     */
    private fun nativeIceServer(value: PalIceServer): RTCIceServer = RTCIceServer().apply {
        urls = value.urls.toMutableList()
        username = value.username
        password = value.credential
    }

}
