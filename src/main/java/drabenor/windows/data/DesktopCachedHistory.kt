/*
 * Cached message history, whose defaults give no messages, no more pages, no cursor and zero read
 * sequences.
 */
package drabenor.windows.data

import drabenor.windows.model.PalMessage

data class DesktopCachedHistory(
  val messages: List<PalMessage> = emptyList(),
  val hasMore: Boolean = false,
  val changeCursor: Long? = null,
  val localReadSequence: Long = 0,
  val confirmedReadSequence: Long = 0,
)
