/*
 * Holds a passkey's id, name, creation time and a nullable last-use time.
 */
package drabenor.windows.model

data class PalPasskey(
    val id: String,
    val name: String,
    val createdAt: String,
    val lastUsedAt: String?,
)
