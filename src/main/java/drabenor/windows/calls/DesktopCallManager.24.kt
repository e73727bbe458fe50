package drabenor.windows.calls

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class DesktopCallManager(
    private val ensureSignalConnection: () -> Unit,
    private val isSignalConnected: () -> Boolean,
    private val sendSignal: (JSONObject) -> Boolean,
    private val prepareSignal: suspend (JSONObject) -> JSONObject,
    private val diagnostics: DesktopCallDiagnostics,
) : AutoCloseable {
    @Volatile
    private var callState: DesktopCallUiState? = null
    @Volatile
    private var error: String? = null
    @Volatile
    private var closed = false
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    // Доставку подтверждает только ack из pendingAcks; успешный `sendSignal` лишь значит, что signal дошёл до сервера.
    private suspend fun signalWithRetry(
        type: String,
        expectedCallId: String,
        extras: JSONObject.() -> Unit = {},
    ): DesktopSignalDelivery {
        if (expectedCallId.isBlank() || callState?.callId != expectedCallId) return DesktopSignalDelivery.CALL_ENDED
        val signalId = UUID.randomUUID().toString()
        // The same signalId is reused on every attempt, so one ack completes whichever copy
        // arrives, and each retry re-registers under that id.
        val signal = buildSignal(type, extras)?.put("signalId", signalId)
            ?: return DesktopSignalDelivery.CALL_ENDED
        var reachedServer = false
        repeat(DesktopSignalRetryPolicy.attempts(type)) { attempt ->
            if (callState?.callId != expectedCallId) return DesktopSignalDelivery.CALL_ENDED
            if (!isSignalConnected()) {
                ensureSignalConnection()
                if (withTimeoutOrNull(6_000) {
                    while (isActive && callState?.callId == expectedCallId && !isSignalConnected()) delay(120)
                    callState?.callId == expectedCallId && isSignalConnected()
                } != true) {
                    // Linear backoff, e.g. 350 ms after the first attempt and 1050 ms after the
                    // third.
                    delay(350L * (attempt + 1)); return@repeat
                }
            }
            val ack = CompletableDeferred<Boolean>()
            pendingAcks[signalId] = ack
            val prepared = try {
                prepareSignal(signal)
            } catch (e: Exception) {
                // The two-argument remove drops only this attempt's deferred, never one registered
                // later under the same key.
                pendingAcks.remove(signalId, ack)
                ack.cancel()
                // Coroutine cancellation is rethrown so it is not reported as an admission failure
                // that ends the call.
                if (e is CancellationException) throw e
                val admissionError = DesktopCallAdmissionFailure.from(e)
                fail(expectedCallId, admissionError?.label ?: "Не удалось подтвердить Windows-выпуск для звонка")
                return DesktopSignalDelivery.CALL_ENDED
            }
            // prepareSignal can suspend, so the call may have ended or the manager closed
            // meanwhile; nothing is sent then.
            if (closed || callState?.callId != expectedCallId) {
                pendingAcks.remove(signalId, ack)
                ack.cancel()
                return DesktopSignalDelivery.CALL_ENDED
            }
            if (sendSignal(prepared)) {
                reachedServer = true
                // null means no ack within 2.5 s, and the loop retries; false means the recipient
                // could not be reached.
                val delivered = withTimeoutOrNull(2_500) { ack.await() }
                pendingAcks.remove(signalId, ack)
                when (delivered) {
                    true -> return DesktopSignalDelivery.DELIVERED
                    false -> {
                        if (!DesktopSignalRetryPolicy.shouldRetryRecipientUnavailable(type, attempt)) return DesktopSignalDelivery.RECIPIENT_UNAVAILABLE
                        diagnostics.event("recipient_delivery_retry", "type" to "invite", "attempt" to attempt + 1)
                    }
                    null -> Unit
                }
            } else {
                pendingAcks.remove(signalId, ack)
                ack.cancel()
            }
            // Invites wait a flat 1 s between attempts; other types use the same linear backoff.
            delay(if (type == "call.invite") 1_000L else 350L * (attempt + 1))
        }
        pendingAcks.remove(signalId)?.cancel()
        // ACK_TIMEOUT if any attempt was accepted by sendSignal, otherwise CONNECTION_UNAVAILABLE.
        return if (reachedServer) DesktopSignalDelivery.ACK_TIMEOUT else DesktopSignalDelivery.CONNECTION_UNAVAILABLE
    }

    private fun buildSignal(type: String, extras: JSONObject.() -> Unit): JSONObject? {
        val current = callState ?: return null
        return JSONObject().put("type", type).put("callId", current.callId)
            .put("conversationId", current.conversationId).apply(extras)
    }

    companion object {
        /**
         * The trailing space matches only the media type "video", not longer names that begin with
         * it.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    /** Исход обязательного signal-а вызова. */
    private enum class DesktopSignalDelivery { DELIVERED, RECIPIENT_UNAVAILABLE, ACK_TIMEOUT, CONNECTION_UNAVAILABLE, CALL_ENDED }
}
