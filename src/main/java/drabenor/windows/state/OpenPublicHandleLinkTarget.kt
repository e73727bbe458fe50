/*
 * Resolves a normalized public handle into a target for the signed-in user by handing
 * resolvePalPublicHandle two lookups: a profile lookup by handle and a conversation lookup that is
 * refused once the load is stale.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalPublicHandleTarget
import drabenor.windows.model.PalSession
import drabenor.windows.model.resolvePalPublicHandle

internal suspend fun DesktopController.openPublicHandleLinkTarget(
    normalized: String,
    generation: Long,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    current: () -> Boolean
): PalPublicHandleTarget? {
    // The profile lookup wraps its nullable result with listOfNotNull, so a handle without a
    // profile yields an empty list.
    return resolvePalPublicHandle(
        normalized,
        signedIn.user,
        { handle ->
            listOfNotNull(currentApi.publicProfileByHandle(signedIn.token, handle))
        },
        { handle ->
            // A stale load (signed out or superseded) must not open a conversation.
            if (current() && generation == conversationLoadGeneration) {
                currentApi.conversationByHandle(signedIn.token, handle)
            } else {
                // Throwing here stops the lookup instead of returning a result.
                throw CancellationException()
            }
        }
    )
}
