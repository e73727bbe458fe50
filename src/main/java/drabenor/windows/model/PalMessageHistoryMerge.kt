/*
 * Merges a received message list with local edits made meanwhile, using before as the common base
 * and current as local state, then drops pending duplicates and sorts.
 */
package drabenor.windows.model

internal fun mergeConcurrentPalMessages(
  before: List<PalMessage>,
  received: List<PalMessage>,
  current: List<PalMessage>,
): List<PalMessage> {
  val previous = before.associateBy { it.id }
  val latest = current.associateBy { it.id }
  val merged = received.associateBy { it.id }.toMutableMap()
  // Messages deleted locally since before stay deleted.
  previous.keys.filterNot { latest.containsKey(it) }.forEach(merged::remove)

  latest.forEach { (id, message) ->
    val old = previous[id]
    when {
      old == message -> Unit
      // Only the read flag changed locally, so received data is kept and the read flags are OR-ed.
      old != null && message.copy(read = old.read) == old ->
        merged[id]?.let { merged[id] = it.copy(read = it.read || message.read) }
      else -> merged[id] = message
    }
  }

  val accepted = merged.values
    .filter { it.localDeliveryState == "sent" }
    .mapNotNull(PalMessage::localClientId)
    .toSet()

  // An unsent copy is dropped once a sent message shares its client id; null ids are kept.
  return merged.values
    .filterNot { it.localDeliveryState != "sent" && it.localClientId in accepted }
    .sortedWith(compareBy<PalMessage> { it.sequence }.thenBy { it.createdAt })
}
