/*
 * Measures the persistent media cache on Dispatchers.IO, then passes the (bytes, files) pair to
 * onResult back on the caller's dispatcher.
 */
package drabenor.windows.state

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopController.cacheSummaryBody(onResult: (Pair<Long, Int>) -> Unit) {
    val result = withContext(Dispatchers.IO) { cacheSummaryResult() }
    onResult(result)
}
