package drabenor.windows.calls

import java.awt.Toolkit
import javax.swing.SwingUtilities
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.data.parseUser
import drabenor.windows.model.PalConversation

class DesktopCallManager(
    private val isSignalConnected: () -> Boolean,
    private val sendSignal: (JSONObject) -> Boolean,
    internal val diagnostics: DesktopCallDiagnostics = DesktopCallDiagnostics(),
    internal val callWarnings: DesktopCallWarnings = DesktopCallWarnings(),
) : AutoCloseable {
    companion object {
        /**
         * Matches only a media line that starts with "m=video " (case ignored). The trailing space
         * stops a longer token after "m=video" from counting.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { line -> line.startsWith("m=video ", ignoreCase = true) }

        /**
         * Only these types are logged as "signal_received". "call.video" and "call.effects" are
         * handled below but not logged.
         */
        val DIAGNOSTIC_SIGNAL_TYPES = setOf(
            "call.invite",
            "call.accept",
            "call.busy",
            "call.reject",
            "call.end",
            "call.offer",
            "call.answer",
            "call.ice",
            "call.error",
            "call.unavailable",
            "call.conference-migrate",
            "call.conference-ready",
            "call.conference-cancel",
            "call.conference-activate",
            "call.claimed",
        )
    }

    @Volatile
    internal var callState: DesktopCallUiState? = null
        private set
    @Volatile
    private var error: String? = null
    @Volatile
    internal var microphoneEnabled = true
        private set
    @Volatile
    internal var cameraEnabled = false
        private set
    @Volatile
    private var speakerEnabled = true
    @Volatile
    private var safetyWarning: String? = null

    internal var conferenceReadySignal: CompletableDeferred<Boolean>? = null
    private var conferenceActivateSignal: CompletableDeferred<Boolean>? = null
    @Volatile
    private var remoteBackgroundEffectEnabled = false
    @Volatile
    private var remoteSoundEffectEnabled = false

    private suspend fun handleSignalInternal(event: JSONObject, conversation: PalConversation?) {
        val type = event.optString("type")
        val callId = event.optString("callId")
        if (type == "call.invite") {
            val activeCall = callState
            // A repeated invite for the call already shown is dropped, so the state is not reset
            // and the user is not alerted again.
            if (activeCall?.callId == callId) {
                return
            }
            // Any other active call makes the new one get "call.busy" at once. The current state
            // is left untouched.
            if (activeCall != null) {
                sendSignal(
                    JSONObject()
                        .put("type", "call.busy")
                        .put("callId", callId)
                        .put("conversationId", event.optString("conversationId")),
                )
                return
            }
            // An invite whose caller cannot be parsed is dropped silently. It sets no state and
            // sends no reply.
            val from = event.optJSONObject("fromUser") ?: return
            val user = runCatching { from.parseUser() }.getOrNull() ?: return
            // Leftover flags from the previous call are reset before the new state is published.
            // The camera starts on only for a video invite.
            error = null
            safetyWarning = null
            microphoneEnabled = true
            cameraEnabled = event.optBoolean("video")
            speakerEnabled = true
            callState = DesktopCallUiState(
                callId = callId,
                conversationId = event.optString("conversationId"),
                conversationTitle = conversation?.title ?: user.displayName,
                remoteUser = user,
                video = event.optBoolean("video"),
                incoming = true,
                phase = DesktopCallPhase.INCOMING,
            )
            diagnostics.begin(
                false,
                event.optBoolean("video"),
                isSignalConnected(),
            )
            diagnostics.event("phase", "value" to "incoming")
            callWarnings.start(callId)
            getCallSafety().startCall(callId, callState?.remoteUser?.id ?: "remote")
            notifyChanged()
            // The beep runs on the Swing event thread, after the state change has been announced.
            SwingUtilities.invokeLater { Toolkit.getDefaultToolkit().beep() }
            return
        }

        // Signals are ignored when there is no call, or when they are for a call other than the
        // current one.
        val currentState = callState ?: return
        if (currentState.callId != callId) {
            return
        }
        if (type in DIAGNOSTIC_SIGNAL_TYPES) {
            diagnostics.event("signal_received", "type" to type.removePrefix("call."))
        }
        when (type) {
            "call.accept" -> if (!currentState.incoming && (currentState.phase == DesktopCallPhase.RINGING || currentState.phase == DesktopCallPhase.PREPARING)) {
                callState = currentState.copy(phase = DesktopCallPhase.PREPARING)
                diagnostics.event("phase", "value" to "preparing")
                notifyChanged()
                runCatching {
                    preparePeer(currentState.video, currentState.callId)
                    // preparePeer suspends, so the call may end or be replaced meanwhile. The
                    // state advances only if the same call is still current.
                    if (callState?.callId == currentState.callId) {
                        callState = callState?.copy(phase = DesktopCallPhase.CONNECTING)
                        diagnostics.event("phase", "value" to "connecting")
                        notifyChanged()
                        armConnectionTimeout(currentState.callId)
                        // Инициатор всегда является offerer-ом.
                        requestOffer(currentState.callId)
                    }
                }.onFailure { throwable ->
                    fail(currentState.callId, mediaPreparationMessage(currentState.video, throwable))
                }
            }
            "call.busy" -> if (currentState.phase != DesktopCallPhase.CONNECTING && currentState.phase != DesktopCallPhase.CONNECTED) {
                fail(currentState.callId, "Собеседник сейчас разговаривает")
            }
            "call.reject" -> if (currentState.phase == DesktopCallPhase.RINGING || currentState.phase == DesktopCallPhase.PREPARING) {
                fail(currentState.callId, "Собеседник отклонил звонок")
            }
            "call.end" -> {
                diagnostics.event("terminal_requested", "reason" to "remote_end")
                finishLocal(currentState.callId)
            }
            "call.claimed" -> if (currentState.incoming) {
                diagnostics.event("terminal_requested", "reason" to "claimed_other_device")
                finishLocal(currentState.callId)
            }
            "call.error" -> {
                // A status outside 400..599 becomes 0. For example, 503 is kept and 200 becomes 0.
                val status = event.optInt("status", 0).takeIf { it in 400..599 } ?: 0
                val admission = DesktopCallAdmissionFailure.from(
                    DrabeNorApiException(body = "", status = status),
                )
                // With no known admission failure the reason is "CALL_REFUSED", and the label
                // falls back to the server message.
                val reason = admission?.code ?: "CALL_REFUSED"
                diagnostics.event("call_refused", "status" to status, "reason" to reason)
                fail(
                    currentState.callId,
                    admission?.label ?: event.optString("message", "Ошибка звонка"),
                )
            }
            "call.unavailable" -> if (currentState.phase == DesktopCallPhase.RINGING || currentState.phase == DesktopCallPhase.PREPARING) {
                if (currentState.incoming) {
                    fail(
                        currentState.callId,
                        event.optString("message", "Собеседник сейчас не в сети"),
                    )
                } else {
                    // Исходящий вызов продолжает ждать ответа.
                    diagnostics.event("recipient_unavailable_notice")
                }
            }
            "call.offer" -> setRemoteOffer(currentState.callId, event.optString("sdp"))
            "call.answer" -> setRemoteAnswer(currentState.callId, event.optString("sdp"))
            "call.ice" -> addRemoteIce(currentState.callId, event)
            "call.conference-migrate" ->
                receiveConferenceMigration(currentState, event)
            "call.conference-cancel" ->
                cancelConferenceMigration(currentState, event)
            "call.conference-ready" ->
                if (event.optString("sessionId") == currentState.conferenceSessionId)
                    // The deferred completes only for the matching conference session. A repeated
                    // signal has no effect on an already completed deferred.
                    conferenceReadySignal?.complete(true)
            "call.conference-activate" ->
                if (event.optString("sessionId") == currentState.conferenceSessionId)
                    conferenceActivateSignal?.complete(true)
            "call.video" -> if (event.optBoolean("video")) {
                callState = currentState.copy(video = true)
                speakerEnabled = true
                applyDirectPlayout()
                notifyChanged()
            }
            "call.effects" -> {
                remoteBackgroundEffectEnabled = event.optBoolean("backgroundEnabled")
                remoteSoundEffectEnabled = event.optBoolean("soundEnabled")
                notifyChanged()
            }
        }
    }
}
