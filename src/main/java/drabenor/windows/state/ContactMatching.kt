/*
 * Matches contact hashes through the API batch by batch, merging each batch's results into one
 * map.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalContactMatch
import drabenor.windows.model.PalSession

internal class ContactMatching(
    private val hashes: List<String>,
) {
    suspend fun run(signedIn: PalSession, currentApi: DrabeNorApiClient, current: () -> Boolean) = buildMap<String, PalContactMatch> {
                    // Hashes are sent in batches of 5000; stops if the signed-in account changed meanwhile.
                    hashes.chunked(5_000).forEach { batch ->
                        if (!current()) throw CancellationException("Account changed")
                        // A later batch overwrites a duplicate key; with no hashes the map stays
                        // empty and no call is made.
                        putAll(currentApi.matchContacts(signedIn.token, batch))
                    }
                }
}
