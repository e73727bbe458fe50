/*
 * Holds one PalUser together with a list of name strings for that user.
 */
package drabenor.windows.model

data class PalCallInviteContact(
    val user: PalUser,
    val names: List<String>
)
