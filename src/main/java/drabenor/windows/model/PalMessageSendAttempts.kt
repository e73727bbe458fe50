/*
 * Records share deliveries so that a repeated call resends only what has not been confirmed. Each
 * delivery key gets one random client ID, which is stored before deliver runs and reused on every
 * retry. A key is marked confirmed only after deliver returns, so a delivery that throws stays
 * retryable. isCurrent is checked before each delivery, and a CancellationException is thrown when
 * it returns false.
 */
package drabenor.windows.model

import java.util.UUID
import java.util.concurrent.CancellationException

class PalMessageSendAttempts {
    private val clientIds = linkedMapOf<String, String>()
    private val confirmed = linkedSetOf<String>()
    private val comments = linkedMapOf<String, Pair<String, List<PalTextEntity>>>()
    val hasStarted: Boolean get() = clientIds.isNotEmpty()

    // Client IDs are keyed by destination and message, so a retried delivery
    // reuses the client ID it was first given and confirmed keys are skipped.
    suspend fun sendComment(
        text: String,
        destinationId: String,
        entities: List<PalTextEntity> = emptyList(),
        isCurrent: () -> Boolean,
        deliver: suspend (String) -> Unit
    ) {
        if (text.isBlank()) return
        if (!isCurrent()) throw CancellationException("Share session changed")
        val key = "comment/$destinationId"
        val snapshot = text to entities.toList()
        // The first call stores the text and entities for this destination. A later call with
        // different values fails require with an IllegalArgumentException.
        val locked = comments.getOrPut(key) { snapshot }
        require(locked == snapshot) { "Share comment changed after delivery started" }
        if (key in confirmed) return
        val clientId = clientIds.getOrPut(key) { UUID.randomUUID().toString() }
        deliver(clientId)
        confirmed += key
    }

    suspend fun send(
        messages: List<PalMessage>,
        destinationId: String,
        hideSource: Boolean,
        isCurrent: () -> Boolean,
        deliver: suspend (PalMessage, String) -> Unit
    ) {
        // Duplicates with the same conversation and id are dropped, and the rest are delivered in
        // ascending sequence.
        messages.distinctBy { it.conversationId to it.id }.sortedBy { it.sequence }.forEach { message ->
            if (!isCurrent()) throw CancellationException("Share session changed")
            // hideSource is part of the key, so resending the same message with the opposite
            // hideSource value gets a new client ID.
            val key = "$destinationId/${message.conversationId}/${message.id}/$hideSource"
            if (key in confirmed) return@forEach
            val clientId = clientIds.getOrPut(key) { UUID.randomUUID().toString() }
            deliver(message, clientId)
            confirmed += key
        }
    }
}
