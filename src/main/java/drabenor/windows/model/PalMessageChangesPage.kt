/*
 * One page of message changes, with its cursor, continuation and reset flags.
 */
package drabenor.windows.model

data class PalMessageChangesPage(
  val changes: List<PalMessageChange>,
  val nextCursor: Long,
  val hasMore: Boolean,
  val resetRequired: Boolean,
  val peerReadSequence: Long? = null,
)
