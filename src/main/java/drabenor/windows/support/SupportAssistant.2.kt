package drabenor.windows.support

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.model.PalMessagesPage
import drabenor.windows.model.PalMessage

// Fingerprint of a page: its change cursor and its messages in sequence order.
fun revision(page: PalMessagesPage): String {
    // Messages are sorted by sequence so the fingerprint does not depend on arrival order. A null
    // editedAt or threadPostId hashes the same as an empty one, attachments count only by id, and
    // createdAt is left out.
    val canonical = JSONObject()
        .put("cursor", page.changeCursor ?: JSONObject.NULL)
        .put("messages", JSONArray(page.messages.sortedBy { it.sequence }.map { message ->
            JSONArray().put(message.id).put(message.sequence).put(message.sender.id).put(message.text)
                .put(message.editedAt.orEmpty()).put(message.threadPostId.orEmpty())
                .put(JSONArray(message.attachments.map { it.id }))
        }))
        .toString()
    return hash(canonical)
}

// Lowercase hex SHA-256 of the UTF-8 bytes.
fun hash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Text is cut to textLimit UTF-16 chars and textTruncated records the cut; mine is true only when
 * the sender id equals self.
 */
private fun messageJson(value: PalMessage, self: String, textLimit: Int = 20_000): JSONObject =
    JSONObject().put("messageId", value.id).put("sequence", value.sequence)
        .put("mine", value.sender.id == self)
        .put("text", value.text.take(textLimit))
        .put("textTruncated", value.text.length > textLimit)
        .put("createdAt", value.createdAt)
        .put("editedAt", value.editedAt ?: JSONObject.NULL)
        .put("attachmentCount", value.attachments.size)
        .put("threadPostId", value.threadPostId ?: JSONObject.NULL)

fun JSONObject.requiredString(key: String): String =
    optString(key).also {
        // Fails on a missing key, a non-string value such as a number, or blank or over-long text.
        assistantRequire(has(key) && get(key) is String && it.isNotBlank() && it.length <= 20_000, "INVALID_REQUEST")
    }

private fun JSONObject.requestId(): String =
    requiredString("requestId").also {
        // Accepts 8 to 100 ASCII letters, digits, underscores or hyphens.
        assistantRequire(Regex("[A-Za-z0-9_-]{8,100}").matches(it), "INVALID_REQUEST_ID")
    }
