/*
 * Immutable poll draft holding option texts as plain strings, with audience scope defaulting to
 * "all".
 */
package drabenor.windows.model

data class PalPollDraft(
    val question: String,
    val options: List<String>,
    val publicVoters: Boolean,
    val audienceScope: String = "all",
)
