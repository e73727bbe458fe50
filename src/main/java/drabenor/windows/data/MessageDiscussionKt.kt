/*
 * Opens or creates the thread under a root message through arkObject. When opened is true it sends
 * a GET; otherwise it sends a POST with an empty JSON body.
 */
package drabenor.windows.data

import java.net.URLEncoder

import kotlin.text.Charsets

import org.json.JSONObject

suspend fun DrabeNorApiClient.messageDiscussion(
    token: String,
    conversationId: String,
    rootMessageId: String,
    opened: Boolean,
): MessageDiscussion {
    val path = "/api/v1/conversations/${encodeSegment(conversationId)}/messages/${encodeSegment(rootMessageId)}/thread"
    return try {
        val method = if (opened) "GET" else "POST"
        MessageDiscussion.Thread(arkObject(token, path, method, if (opened) null else JSONObject()))
    } catch (error: DrabeNorApiException) {
        // Only a POST answered with 409 and this exact message becomes ExistingComments. Any other
        // failure, including that same error on a GET, is rethrown.
        if (!opened &&
            error.statusCode == 409 &&
            error.message == "У сообщения уже есть специальное обсуждение"
        ) {
            MessageDiscussion.ExistingComments
        } else throw error
    }
}

/**
 * URLEncoder uses form encoding, so a space in an id becomes '+' rather than %20.
 */
private fun encodeSegment(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
