/*
 * Reaction total for one emoji, whether it is mine, and any custom emoji.
 */
package drabenor.windows.model

data class PalMessageReaction(
  val emoji: String,
  val count: Int,
  val mine: Boolean = false,
  val customEmoji: PalCustomEmoji? = null,
)
