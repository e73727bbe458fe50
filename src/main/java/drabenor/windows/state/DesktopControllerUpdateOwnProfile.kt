/*
 * Runs a caller-supplied profile update and, only while the starting session and API are still
 * active, stores the returned user in the session, persists it outside demo mode and reports
 * success or a friendly error.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

internal suspend fun DesktopController.updateOwnProfile(
    update: suspend (PalSession, DrabeNorApiClient) -> PalUser,
    account: PalSession,
    currentApi: DrabeNorApiClient,
    afterUpdate: (PalUser) -> Unit,
    notice: String,
    onResult: (Boolean, String?) -> Unit,
    fence: DesktopSessionFence,
) {
    // Whether the session and API this update started with are still the active ones.
    fun current() = fence.matches(session) && api === currentApi

    // Defaults to failure with no message; only a completed update switches it to success.
    var result = false to null as String?
    try {
        if (!current()) return
        val updated = update(account, currentApi)
        // The update may outlast a sign-out or API switch, so its result is dropped if either
        // changed meanwhile.
        if (!current()) return
        require(updated.id == account.user.id) { "Не удалось подтвердить обновление профиля" }
        session = requireNotNull(session).copy(user = updated)
        if (!demoMode) vault.saveSession(requireNotNull(session))
        afterUpdate(updated)
        noticeMessage = notice
        result = true to null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        if (current()) {
            val message = friendlyMessage(error).also { errorMessage = it }
            result = false to message
        }
    } finally {
        if (current()) {
            busy = false
            publish()
        }
    }
    if (current()) {
        onResult(result.first, result.second)
    }
}
