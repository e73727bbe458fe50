/*
 * Immutable poll snapshot; fields left unset give an open poll with no public voters, no chosen
 * option, no options and audience "all".
 */
package drabenor.windows.model

data class PalPoll(
    val question: String,
    val totalVotes: Int,
    val myOptionId: String? = null,
    val closed: Boolean = false,
    val options: List<PalPollOption> = emptyList(),
    val publicVoters: Boolean = false,
    val audienceScope: String = "all",
    val closedAt: String? = null,
    val canClose: Boolean = false,
)
