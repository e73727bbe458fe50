package drabenor.windows.calls

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import drabenor.windows.model.PalConversation

class DesktopCallManager(
    private val isSignalConnected: () -> Boolean,
    private val scope: CoroutineScope,
    private val diagnostics: DesktopCallDiagnostics,
    private val callWarnings: DesktopCallWarnings = DesktopNoOpCallWarnings,
) : AutoCloseable {
    @Volatile private var callState: DesktopCallUiState? = null
    @Volatile private var error: String? = null
    @Volatile private var microphoneEnabled = false
    @Volatile private var cameraEnabled = false
    @Volatile private var speakerEnabled = false
    @Volatile private var safetyWarning: String? = null
    @Volatile private var closed = false
    companion object {
        /**
         * Matches an SDP media line such as "m=video 9 UDP/TLS/RTP/SAVPF 96", in any letter case.
         */
        internal fun sdpContainsVideo(sdp: String) = sdp.lineSequence().any {
            it.startsWith("m=video ", ignoreCase = true)
        }
    }

    /** Starts an outgoing call only when no other call exists on this device. */
    fun startOutgoing(conversation: PalConversation, video: Boolean) {
        if (closed) return
        // Only one call may exist per device; a closed manager ignores requests silently.
        if (callState != null) {
            setError("Сначала завершите текущий звонок")
            return
        }
        if (conversation.kind != "direct") {
            setError("Сейчас доступны звонки один на один")
            return
        }
        val remote = conversation.otherUser ?: run {
            setError("Собеседник не найден"); return
        }
        val callId = UUID.randomUUID().toString()
        // Per-call flags are reset before callState is published, so listeners never see the
        // previous call's values.
        error = null
        safetyWarning = null
        microphoneEnabled = true
        cameraEnabled = video
        speakerEnabled = true
        callState = DesktopCallUiState(
            callId = callId,
            conversationId = conversation.id,
            conversationTitle = conversation.title,
            remoteUser = remote,
            video = video,
            incoming = false,
            phase = DesktopCallPhase.RINGING,
        )
        diagnostics.begin(
            outgoing = true,
            video = video,
            signalingConnected = isSignalConnected(),
        )
        diagnostics.event("phase", "value" to "ringing")
        callWarnings.start(callId)
        callSafety.startCall(callId, callState?.remoteUser?.id ?: "remote")
        notifyChanged()
        scope.launch {
            val delivery = signalWithRetry("call.invite", callId) { put("video", video) }
            traceSignalDelivery("call.invite", delivery)
            // CALL_ENDED needs no message because the call is already over.
            when (delivery) {
                DesktopSignalDelivery.DELIVERED,
                DesktopSignalDelivery.CALL_ENDED -> Unit
                DesktopSignalDelivery.RECIPIENT_UNAVAILABLE ->
                    fail(callId, "Собеседник сейчас не в сети")
                DesktopSignalDelivery.CONNECTION_UNAVAILABLE ->
                    fail(callId, "Нет связи с сервером ПалКонт. Проверьте подключение")
                DesktopSignalDelivery.ACK_TIMEOUT ->
                    fail(callId, "Сервер ПалКонт не подтвердил доставку вызова")
            }
        }
    }

    /** Publishes visible accepted state only after WebRTC is prepared. */
    fun acceptIncoming(expectedCallId: String? = null) {
        // Only an incoming call still in INCOMING can be accepted; a second accept finds PREPARING
        // and returns.
        val current = callState?.takeIf { it.incoming && it.phase == DesktopCallPhase.INCOMING } ?: return
        // An accept aimed at another call id is ignored, so a stale prompt cannot accept the
        // current call.
        if (expectedCallId != null && expectedCallId != current.callId) return
        callState = current.copy(phase = DesktopCallPhase.PREPARING)
        diagnostics.event("phase", "value" to "preparing")
        notifyChanged()
        // Conference invitations take their own path and skip peer preparation here.
        if (current.conferenceSessionId != null) {
            acceptConferenceInvitation(current)
            return
        }
        scope.launch {
            try {
                preparePeer(current.video, current.callId)
                // preparePeer suspends, so the call may have ended or been replaced meanwhile;
                // only the same call id may move on to CONNECTING.
                if (callState?.callId == current.callId) {
                    callState = callState?.copy(phase = DesktopCallPhase.CONNECTING)
                    diagnostics.event("phase", "value" to "connecting")
                    notifyChanged()
                    // The timeout is armed before call.accept is sent, so it also covers the time
                    // spent retrying that signal.
                    armConnectionTimeout(current.callId)
                    val delivery = signalWithRetry("call.accept", current.callId)
                    traceSignalDelivery("call.accept", delivery)
                    when (delivery) {
                        DesktopSignalDelivery.DELIVERED,
                        DesktopSignalDelivery.CALL_ENDED -> Unit
                        DesktopSignalDelivery.RECIPIENT_UNAVAILABLE ->
                            fail(current.callId, "Собеседник уже завершил звонок")
                        DesktopSignalDelivery.CONNECTION_UNAVAILABLE ->
                            fail(current.callId, "Нет связи с сервером ПалКонт. Проверьте подключение")
                        DesktopSignalDelivery.ACK_TIMEOUT ->
                            fail(current.callId, "Сервер ПалКонт не подтвердил принятие звонка")
                    }
                }
            } catch (e: Throwable) {
                // Reject only while this call is still the active one.
                if (callState?.callId == current.callId) signal("call.reject")
                fail(current.callId, mediaPreparationMessage(current.video, e))
            }
        }
    }

}
