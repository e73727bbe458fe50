package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PortAllocatorConfig
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceTransportPolicy
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtcpMuxPolicy
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import drabenor.windows.model.PalIceServer

/**
 * Owns one WebRTC peer and its audio, effects and safety resources at a time, tied to the call in
 * callState.
 */
class DesktopCallManager(
    private val loadIceServers: suspend () -> List<PalIceServer>,
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val diagnostics = DesktopCallDiagnostics()
    private val effectsStore = DesktopCallEffectsStore()
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer(scope)
    private val resourceMutex = Mutex()
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    private val recoveryInFlight = AtomicBoolean(false)

    @Volatile private var callState: DesktopCallUiState? = null
    @Volatile private var error: String? = null
    @Volatile private var microphoneEnabled = false
    @Volatile private var cameraEnabled = false
    private var peerCallId: String? = null
    private var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    private var audioModule: AudioDeviceModule? = null
    private var audioSource: AudioTrackSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioSource: CustomAudioSource? = null
    private var backgroundAudioTrack: AudioTrack? = null
    @Volatile private var directSafetyAudio: DesktopDirectSafetyAudio? = null
    private var remoteDescriptionSet = false
    @Volatile private var localEffects: DesktopCallEffectsState = effectsStore.state()
    @Volatile private var backgroundSoundEnabled = false

    companion object {
        // True when the SDP has a video media section.
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    /**
     * Runs under resourceMutex. Each callId check below ends setup quietly if the call has
     * changed. A repeat call for the same callId reuses the existing peer.
     */
    private suspend fun preparePeer(video: Boolean, callId: String): Unit = resourceMutex.withLock {
        if (callState?.callId != callId) return
        if (peerCallId != null && peerCallId != callId) {
            releasePeerResourcesLocked()
        }
        if (callState?.callId != callId) return
        if (peerConnection != null) {
            if (peerCallId != callId) error("\u0414\u0440\u0443\u0433\u043e\u0435 \u043c\u0435\u0434\u0438\u0430\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0435\u0449\u0451 \u043d\u0435 \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u043e")
            return
        }
        val shouldContinue = { callState?.callId == callId }
        val iceServers = prepareDesktopCallIce(
            shouldContinue,
            loadIceServers,
            { attempt, _, status ->
                diagnostics.event("turn_retry", "attempt" to attempt, "status" to status)
            },
        )
        // Transport policy is RELAY, so without ICE servers no route could form.
        check(iceServers.isNotEmpty()) { "TURN-\u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u041f\u0430\u043b\u041a\u043e\u043d\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d" }
        diagnostics.event("ice_credentials_ready", "serverCount" to iceServers.size)
        // Loading ICE suspends, so the call may have ended meanwhile.
        if (callState?.callId != callId) return

        // Holds what this attempt built, so the catch disposes only these objects and never an
        // older peer.
        var createdModule: AudioDeviceModule? = null
        var createdFactory: PeerConnectionFactory? = null
        var createdConnection: RTCPeerConnection? = null
        try {
            val module = AudioDeviceModule().apply {
                // Frames go to callSafety only when devicePcm16SampleBits accepts the format.
                setAudioSink { samples, frames, bytesPerSample, channels, sampleRate, _, _ ->
                    devicePcm16SampleBits(bytesPerSample, channels)?.let { sampleBits ->
                        callSafety.accept(
                            DesktopCallAudioDirection.LOCAL,
                            samples!!,
                            sampleBits,
                            sampleRate,
                            channels,
                            frames,
                            callId = callId,
                        )
                    }
                }
            }
            createdModule = module
            val factory = PeerConnectionFactory(module)
            createdFactory = factory
            val configuration = RTCConfiguration().apply {
                this.iceServers = iceServers.map { nativeIceServer(it) }.toMutableList()
                // Media goes through TURN relays only.
                iceTransportPolicy = RTCIceTransportPolicy.RELAY
                // One bundled transport with muxed RTCP needs a single relay allocation.
                bundlePolicy = RTCBundlePolicy.MAX_BUNDLE
                rtcpMuxPolicy = RTCRtcpMuxPolicy.REQUIRE
                portAllocatorConfig = PortAllocatorConfig().setEnableAnyAddressPorts(true)
            }
            val connection = factory.createPeerConnection(
                configuration,
                peerObserver(callId) { createdConnection },
            ) ?: error("WebRTC \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u043b \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435")
            createdConnection = connection
            // Throwing here sends the new objects through the catch for disposal.
            if (callState?.callId != callId) error("\u0417\u0432\u043e\u043d\u043e\u043a \u0443\u0436\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d")
            callSafety.changeMedia(callId, "direct")

            // Fields are published only after every check has passed.
            audioModule = module
            peerFactory = factory
            peerConnection = connection
            peerCallId = callId
            // A missing interval throws and tears the peer down.
            val safetyInterval = requireNotNull(callSafety.interval())
            val ownerConnection = connection
            directSafetyAudio?.close()
            directSafetyAudio = DesktopDirectSafetyAudio(
                scope,
                {
                    // Audio is forwarded only while this exact connection, call and safety
                    // interval are still current.
                    peerConnection === ownerConnection &&
                        callState?.callId == callId &&
                        callSafety.interval() === safetyInterval
                },
                { payload: ByteArray ->
                    callSafety.incomingAudio(callId, safetyInterval, payload)
                },
                {
                    callSafety.incomingAudioGap(safetyInterval)
                },
            )
            diagnostics.event("peer_created")
            // Per-connection state starts fresh. pendingIce is guarded by its own monitor, not
            // resourceMutex.
            remoteDescriptionSet = false
            recoveryInFlight.set(false)
            synchronized(pendingIce) { pendingIce.clear() }

            val audioOptions = AudioOptions().apply {
                echoCancellation = true
                autoGainControl = true
                noiseSuppression = true
                highpassFilter = true
            }
            val source = factory.createAudioSource(audioOptions)
            audioSource = source
            val track = factory.createAudioTrack("drabenor-audio", source)
            // New tracks follow the current microphone setting.
            track.setEnabled(microphoneEnabled)
            connection.addTrack(track, listOf("drabenor"))
            localAudioTrack = track
            val effectSource = CustomAudioSource()
            val effectTrack = factory.createAudioTrack("drabenor-background-audio", effectSource)
            backgroundAudioSource = effectSource
            backgroundAudioTrack = effectTrack
            backgroundAudioStreamer.bind(effectSource)
            // Sound counts as on only if one is selected and it loads. A null sound or a load
            // failure gives false.
            backgroundSoundEnabled = localEffects.soundEnabled &&
                localEffects.sound?.let { selectedSound ->
                    runCatching {
                        backgroundAudioStreamer.load(selectedSound.file, true)
                    }.getOrDefault(false)
                } == true
            // Turns the stored setting off too, so it matches what is actually playing.
            if (!backgroundSoundEnabled && localEffects.soundEnabled) {
                effectsStore.setSoundEnabled(false)
                localEffects = effectsStore.state()
            }
            // The effect track sends only with the microphone on.
            effectTrack.setEnabled(microphoneEnabled && backgroundSoundEnabled)
            connection.addTrack(effectTrack, listOf("drabenor"))
            diagnostics.event("local_audio_ready")
            // A mute failure does not abort setup.
            runCatching { module.setMicrophoneMute(!microphoneEnabled) }
            applyDirectPlayout()
            if (video) {
                // If the camera fails, video is still negotiated as receive-only and the camera is
                // marked off.
                runCatching { createLocalVideo(factory, connection) }
                    .onSuccess { diagnostics.event("local_video_ready", "mode" to "camera") }
                    .onFailure {
                        cameraEnabled = false
                        ensureReceiveOnlyVideo(factory, connection)
                        diagnostics.event("local_video_ready", "mode" to "receive_only")
                    }
            }
            notifyChanged()
        } catch (failure: Throwable) {
            // Closes in reverse order of creation. Each step has its own runCatching so later ones
            // still run, then the original failure is rethrown.
            runCatching { createdConnection?.close() }
            runCatching { createdFactory?.dispose() }
            runCatching { createdModule?.dispose() }
            if (peerCallId == callId) {
                clearPeerReferences()
            }
            throw failure
        }
    }
}
