/*
 * Immutable record of an id, display name and handle, all required.
 */
package drabenor.windows.model

data class PalActionPerson(
    val id: String,
    val displayName: String,
    val handle: String
)
