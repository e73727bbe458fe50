/*
 * Pairs a user with a joinedAt value kept as a String.
 */
package drabenor.windows.model

internal data class PalInviteEntrant(
    val user: PalUser,
    val joinedAt: String,
) {
    /**
     * Constant text hides the user and join time from toString.
     */
    override fun toString(): String = "PalInviteEntrant([private])"
}
