/*
 * Holds an optional active user id and stored accounts, both empty by default.
 */
package drabenor.windows.data

internal data class SessionVaultState(
    val activeUserId: String? = null,
    val accounts: List<StoredDesktopAccount> = emptyList(),
)
