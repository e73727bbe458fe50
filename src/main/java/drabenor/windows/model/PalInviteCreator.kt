/*
 * Pairs a user with a Long count of links.
 */
package drabenor.windows.model

internal data class PalInviteCreator(
    val user: PalUser,
    val linkCount: Long,
) {
    /**
     * Fixed text keeps user details out of string output.
     */
    override fun toString(): String = "PalInviteCreator([private])"
}
