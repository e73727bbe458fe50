/*
 * Sends signing commands, one JSON line each, over a shared writer and suspends each caller until
 * a reply carrying the same random id arrives through accept. The pending map links ids to waiting
 * coroutines. Whichever of reply, timeout, write failure or close removes an entry first decides
 * how that caller finishes. close fails every caller still waiting and then closes the writer.
 */
package drabenor.windows.data

import java.io.BufferedWriter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Correlates transport signing requests with their responses. */
class DesktopTransportSigner(private val writer: BufferedWriter) : AutoCloseable {
    private val pending = ConcurrentHashMap<String, CancellableContinuation<String>>()
    private val writeLock = Any()

    /**
     * With no reply within 10 seconds, the coroutine is cancelled with a timeout exception, and
     * the cancellation handler below drops its pending entry.
     */
    suspend fun signTransportInput(signingInput: String): String = withTimeout(10_000) {
        require(signingInput.isNotBlank()) { "Пустые данные подтверждения устройства" }
        suspendCancellableCoroutine { continuation ->
            val id = UUID.randomUUID().toString()
            pending[id] = continuation
            // The two-argument remove deletes the entry only while it still maps to this
            // continuation.
            continuation.invokeOnCancellation { pending.remove(id, continuation) }
            try {
                val command = JSONObject()
                    .put("type", "sign")
                    .put("id", id)
                    .put("signingInput", signingInput)
                // The lock keeps lines from concurrent callers from interleaving on the shared
                // writer.
                synchronized(writeLock) {
                    writer.write(command.toString())
                    writer.newLine()
                    writer.flush()
                }
            } catch (error: Throwable) {
                // A failed write resumes the caller with that error only if no other path has
                // already taken its entry.
                pending.remove(id)?.resumeWithException(error)
            }
        }
    }

    internal fun accept(message: JSONObject) {
        if (message.optString("type") != "sign") return
        val id = message.optString("id")
        // Removing before resuming delivers each reply at most once, and replies with unknown or
        // already finished ids are ignored.
        val continuation = pending.remove(id) ?: return
        val signature = message.optString("signature")
        if (message.optBoolean("ok") && signature.isNotBlank()) {
            continuation.resume(signature)
        } else {
            continuation.resumeWithException(
                IllegalStateException("Защищённая подпись устройства недоступна"),
            )
        }
    }

    override fun close() {
        val error = IllegalStateException("Защищённый транспорт завершён")
        // isActive skips continuations already cancelled, for example by a timeout.
        pending.values.toList().forEach { if (it.isActive) it.resumeWithException(error) }
        pending.clear()
        runCatching { writer.close() }
    }
}
