/*
 * Immutable poll option with its vote count; position defaults to zero when not given.
 */
package drabenor.windows.model

data class PalPollOption(val id: String, val text: String, val voteCount: Int, val position: Int = 0)
