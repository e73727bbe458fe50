package drabenor.windows.calls

import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import drabenor.windows.live.PalNativeRoomHandle

class DesktopCallManager(
    private val respondConference: suspend (String, String, String) -> DesktopCallConferenceConnection,
    private val scope: CoroutineScope,
    private val diagnostics: DesktopCallDiagnostics,
) : AutoCloseable {
    @Volatile
    var callState: DesktopCallUiState? = null
        private set
    @Volatile
    var microphoneEnabled: Boolean = false
        private set
    @Volatile
    private var cameraEnabled: Boolean = false
    private var peerConnection: RTCPeerConnection? = null
    private var audioModule: AudioDeviceModule? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioTrack: AudioTrack? = null
    @Volatile
    private var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    @Volatile
    private var conferenceActive: Boolean = false

    @Volatile
    private var backgroundSoundEnabled: Boolean = false

    companion object {
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    fun rejectIncoming(expectedCallId: String? = null) {
        val current =
            callState?.takeIf { it.incoming && it.phase == DesktopCallPhase.INCOMING } ?: return
        // A null expectedCallId rejects whichever incoming call is current.
        if (expectedCallId != null && expectedCallId != current.callId) return
        diagnostics.event("terminal_requested", "reason" to "local_reject")
        val sessionId = current.conferenceSessionId
        if (sessionId != null) {
            scope.launch {
                runCatching {
                    respondConference(
                        sessionId,
                        "decline",
                        "call-response:${UUID.randomUUID()}",
                    )
                }
            }
        } else {
            signal("call.reject")
        }
        finishLocal(current.callId)
    }

    fun hangUp() {
        val current = callState ?: return
        diagnostics.event("terminal_requested", "reason" to "local_hangup")
        // call.end goes out for plain calls, and for conference calls only when a peer connection
        // exists.
        if (current.conferenceSessionId == null || peerConnection != null) {
            signal("call.end")
        }
        endHostedConferenceAsync(current.conferenceSessionId)
        finishLocal(current.callId)
    }

    fun changeMicrophone(enabled: Boolean) {
        // Only enabling is refused when publishing audio is disallowed; turning the microphone off
        // always proceeds, and so does anything without a call.
        if (enabled && callState?.canPublishAudio == false) return
        microphoneEnabled = enabled
        if (conferenceActive) {
            val current = callState ?: return
            val room = conferenceRoomHandle ?: return
            // The audio device is switched before the async activation finishes, so the rollback
            // below must switch it back too.
            conferenceAudioDevice?.setMicrophoneEnabled(enabled)
            scope.launch {
                val sessionId = current.conferenceSessionId ?: return@launch
                val applied =
                    activateConferenceMedia(
                        sessionId = sessionId,
                        microphone = enabled,
                        camera = cameraEnabled,
                        room = room,
                    )
                // Откатываем состояние, если активация не удалась для того же звонка и комнаты.
                if (callState?.callId == current.callId &&
                    conferenceRoomHandle === room
                ) {
                    // A failed activation is rolled back only if the same call and room are still
                    // current, so a late result never overwrites a newer call's microphone state.
                    if (!applied) {
                        microphoneEnabled = !enabled
                        conferenceAudioDevice?.setMicrophoneEnabled(!enabled)
                        setError("Не удалось изменить состояние микрофона")
                    }
                }
            }
        } else {
            // Each step is guarded separately, so one failing track or module never skips the
            // rest.
            runCatching { localAudioTrack?.setEnabled(enabled) }
            // Background audio plays only while both the microphone and background sound are on.
            runCatching { backgroundAudioTrack?.setEnabled(enabled && backgroundSoundEnabled) }
            runCatching { audioModule?.setMicrophoneMute(!enabled) }
            signalEffectState()
            notifyChanged()
        }
    }
}
