/*
 * Fetches ICE servers for a desktop call with bounded retries and turns preparation failures into
 * short failure codes. Each attempt checks coroutine cancellation and the caller's isCurrent flag
 * before and after the read, and reports any failure through onFailure before deciding whether to
 * retry.
 */
package drabenor.windows.calls

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalIceServer

/** Reads ICE servers, retrying transient failures; throws CancellationException once the call is no longer current. */
internal suspend fun prepareDesktopCallIce(
    isCurrent: () -> Boolean,
    read: suspend () -> List<PalIceServer>,
    onFailure: (attempt: Int, failureCode: String, httpStatus: Int) -> Unit = { _, _, _ -> },
    pause: suspend () -> Unit = { delay(250) },
): List<PalIceServer> {
    var attempt = 1
    // Attempts run 1 to 3; the throw at attempt 3 ends the loop before the bound is reached.
    while (attempt < 4) {
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) throw CancellationException("Call ended during credential preparation")
        val failure: Throwable = try {
            val servers = read()
            currentCoroutineContext().ensureActive()
            // Re-checked after the read so servers fetched for a call that has since changed are
            // discarded.
            if (!isCurrent()) throw CancellationException("Call changed during credential preparation")
            return servers
        } catch (error: CancellationException) {
            // Rethrown first so cancellation is never classified or retried as an ordinary
            // failure.
            throw error
        } catch (error: Exception) {
            error
        }
        val causes = generateSequence(failure) { it.cause }.take(8).toList()
        val apiFailure = causes.filterIsInstance<DrabeNorApiException>().firstOrNull()
        val httpStatus = apiFailure?.statusCode ?: 0
        // TLS errors win even when wrapped in an API error. API errors retry only on gateway
        // statuses, so a 503 on attempt 1 pauses and goes to attempt 2.
        val retryable = when {
            causes.any { it is SSLException } -> false
            apiFailure != null -> apiFailure.statusCode in setOf(502, 503, 504)
            causes.any { it is SocketException || it is SocketTimeoutException || it is EOFException } -> true
            else -> false
        }
        onFailure(attempt, desktopMediaPreparationFailureCode(failure), httpStatus)
        if (!retryable || attempt == 3) throw failure
        pause()
        attempt += 1
    }
    error("Unreachable credential retry state")
}

/**
 * An admission failure code takes precedence. Otherwise the first matching branch wins, so an API
 * error caused by an SSLException yields "ice_http_failure".
 */
fun desktopMediaPreparationFailureCode(error: Throwable): String =
    DesktopCallAdmissionFailure.from(error)?.code ?: run {
        val causes = generateSequence(error) { it.cause }.take(8).toList()
        when {
            causes.any { it is DrabeNorApiException } -> "ice_http_failure"
            causes.any { it is SSLException } -> "tls_failure"
            causes.any { it is SocketTimeoutException } -> "network_timeout"
            causes.any { it is SocketException || it is EOFException } -> "network_connection_closed"
            causes.any { it is IOException } -> "io_failure"
            // Only the top-level error is tested here, not its causes.
            error is CancellationException -> "cancelled"
            else -> "media_initialization_failed"
        }
    }
