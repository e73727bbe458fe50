/*
 * Logs a saved account's token out through the given client. A null client makes run do nothing.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient

internal class RemoveSavedAccountLogout(
    private val currentApi: DrabeNorApiClient?,
    private val token: String,
) {

    suspend fun run() {
        currentApi?.logout(token)
    }
}

/**
 * Wraps the non-null client and runs the logout directly, without adding any timeout of its own.
 */
internal suspend fun removeSavedAccountWithTimeout(currentApi: DrabeNorApiClient, token: String) =
    RemoveSavedAccountLogout(currentApi, token).run()
