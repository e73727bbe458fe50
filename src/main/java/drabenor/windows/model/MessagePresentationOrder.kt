/*
 * Orders messages for display and derives the sequences used for read receipts.
 * readReceiptSequence yields a sequence only for published, sent, non-local messages with a
 * positive number. messagesWithSupplementsBelowSource nests supplements depth-first.
 * visibleMessageReadSequence picks the read position from viewport sequences.
 */
package drabenor.windows.model

fun PalMessage.readReceiptSequence(): Long? =
    sequence.takeIf { published && localDeliveryState == "sent" && sequence > 0 && !id.startsWith("local:") }

/**
 * Orders messages by sequence and places each supplement directly below its source message.
 */
fun messagesWithSupplementsBelowSource(messages: List<PalMessage>): List<PalMessage> {
    val sorted = messages.sortedBy { it.sequence }
    val byId = sorted.associateBy { it.id }
    // A supplement nests only if its source is loaded, in the same conversation and earlier.
    // Otherwise it stays in the top-level order, which also rules out cycles.
    val attached = sorted
        .filter { message ->
            val source = byId[message.supplementToId]
            source != null &&
                source.conversationId == message.conversationId &&
                source.sequence < message.sequence
        }
        .groupBy { it.supplementToId }
    val attachedIds = attached.values.flatten().mapTo(HashSet(), PalMessage::id)
    val ordered = mutableListOf<PalMessage>()
    val stack = ArrayDeque<PalMessage>()

    for (message in sorted.filterNot { it.id in attachedIds }) {
        stack += message
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            ordered += current
            // Children are pushed in reverse so they pop in sequence order. With A(1), S1(2)→A,
            // S2(3)→A and T(4)→S1, the output is A, S1, T, S2.
            attached[current.id].orEmpty().asReversed().forEach(stack::addLast)
        }
    }
    return ordered
}

/** Latest visible sequence, capped just below the first positive sequence below the viewport. */
fun visibleMessageReadSequence(
    visible: Collection<Long>,
    belowViewport: Collection<Long>,
): Long? {
    val maxVisible = visible.filter { it > 0L }.maxOrNull() ?: return null
    val nextLoadedGap = belowViewport.filter { it > 0L }.minOrNull()
    // For visible {5, 9} and below {8, 12}, the result is min(9, 7) = 7; with nothing below, it is
    // 9.
    return nextLoadedGap?.let { minOf(maxVisible, it - 1) } ?: maxVisible
}
