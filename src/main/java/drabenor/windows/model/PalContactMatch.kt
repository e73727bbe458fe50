/*
 * Pairs a phone hash with its matched user and a verified flag.
 */
package drabenor.windows.model

data class PalContactMatch(
    val phoneHash: String,
    val user: PalUser,
    val verified: Boolean
)
