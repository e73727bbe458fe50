/*
 * Holds a call's UI state, error text and closed flag in volatile fields, plus a concurrent map of
 * pending acknowledgements awaited as deferred Booleans; signalling goes through the constructor
 * callbacks.
 */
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
    /**
     * Keyed by string, the concurrent map lets entries be added and completed from different
     * threads.
     */
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()



    companion object {
        // True if any SDP line starts with "m=video " in any letter case; a line reading just
        // "m=video" with no trailing space does not match.
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    /** Исход обязательного signal-а вызова. */
    private enum class DesktopSignalDelivery { DELIVERED, RECIPIENT_UNAVAILABLE, ACK_TIMEOUT, CONNECTION_UNAVAILABLE, CALL_ENDED }
}
