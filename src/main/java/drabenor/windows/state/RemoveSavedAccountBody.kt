/*
 * Removes a saved account with a 30-second attempt, then makes one more removal call on the IO
 * dispatcher once the attempt finishes, fails or times out.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import drabenor.windows.data.DrabeNorApiClient

internal suspend fun removeSavedAccountBody(
    currentApi: DrabeNorApiClient,
    token: String,
) {
    // The IO cleanup always runs; timeouts and other errors are swallowed,
    // while any other cancellation is rethrown after the cleanup.
    try {
        withTimeout(30_000L) {
            removeSavedAccountWithTimeout(currentApi, token)
        }
    } catch (error: CancellationException) {
        if (error !is TimeoutCancellationException) {
            runCatching {
                // NonCancellable lets this run inside an already cancelled coroutine, and
                // runCatching drops its failure so that the original cancellation is what gets
                // rethrown.
                withContext(NonCancellable + Dispatchers.IO) {
                    removeSavedAccountOnIo(currentApi, token)
                }
            }
            throw error
        }
    } catch (_: Throwable) {
    }

    runCatching {
        withContext(Dispatchers.IO) {
            removeSavedAccountOnIo(currentApi, token)
        }
    }
}
