/*
 * Loads the system conversation named "favorites" for the signed-in account.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalSession

/**
 * The token authorizes the call, and the conversation key is fixed.
 */
internal suspend fun fetchFavoritesConversation(account: PalSession, currentApi: DrabeNorApiClient): PalConversation = currentApi.systemConversation(account.token, "favorites")
