package drabenor.windows.state

import drabenor.windows.model.PalSession

internal class DesktopSessionFence private constructor(
    private val token: String,
    val accountId: String,
) {
    // True only while the given session still has the captured token and account.
    fun matches(current: PalSession?): Boolean {
        // A null session fails the token check, so user is read only when a session exists.
        return current?.token == token && current.user.id == accountId
    }

    companion object {
        fun capture(session: PalSession): DesktopSessionFence = DesktopSessionFence(
            token = session.token,
            accountId = session.user.id,
        )
    }
}
