/*
 * Holds a stored account's user id, handle, display name and token.
 */
package drabenor.windows.data

internal data class StoredDesktopAccount(
    val userId: String,
    val handle: String,
    val displayName: String,
    val token: String,
)
