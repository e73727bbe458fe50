/*
 * Fetches a store by its numeric id with the session token, and the result may be null.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalStore

internal suspend fun trendStoreLookup(
    storeId: Int,
    account: PalSession,
    api: DrabeNorApiClient
): PalStore? = api.store(account.token, storeId)
