/*
 * Purges the media cache for a saved account's token through the given client, without suspending.
 * A null client does nothing.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient

internal class RemoveSavedAccountPurgeMedia(
    private val currentApi: DrabeNorApiClient?,
    private val token: String,
) {

    fun run() {
        currentApi?.purgeMediaCache(token)
    }
}

/**
 * Runs the purge on the calling thread, because nothing here switches dispatcher.
 */
internal fun removeSavedAccountOnIo(currentApi: DrabeNorApiClient, token: String) =
    RemoveSavedAccountPurgeMedia(currentApi, token).run()
