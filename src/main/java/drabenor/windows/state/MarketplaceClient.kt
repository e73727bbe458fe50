/*
 * Calls the marketplace HTTP API through an injected JSON request function and turns replies into
 * model objects. Each public method checks its listing id, builds a path and hands it to call,
 * which runs the request, parses the reply and reports exactly one value or one message to the
 * callback. Parse errors and failed consistency checks become a fixed error message, not an
 * exception. No state is kept between calls.
 */
package drabenor.windows.state

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import drabenor.windows.data.parseConversation
import drabenor.windows.data.parseOpenedMessageThread
import drabenor.windows.data.parseUser
import drabenor.windows.model.PalMarketplaceChat
import drabenor.windows.model.PalMarketplaceChatsPage
import drabenor.windows.model.PalMarketplaceListing
import drabenor.windows.model.PalMarketplacePage
import drabenor.windows.model.PalUser

internal class MarketplaceClient(
    private val request: (String, String, JSONObject?, (JSONObject?, String?) -> Unit) -> Unit
) {
    /**
     * Uses the controller's arkObject as the request function.
     */
    constructor(controller: DesktopController) : this(controller::arkObject)

    fun feed(query: String, mine: Boolean, cursor: String = "", done: (PalMarketplacePage?, String?) -> Unit) {
        // The query is trimmed and cut to 120 characters, then every value is URL-encoded; for
        // example " lamp " with mine=true gives query=lamp&scope=mine&cursor=.
        val parameters = listOf(
            "query" to query.trim().take(120),
            "scope" to if (mine) "mine" else "all",
            "cursor" to cursor
        ).joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, StandardCharsets.UTF_8)}" }
        call("/api/v1/marketplace?$parameters", parse = PalMarketplacePage::parse, done = done)
    }

    fun detail(id: String, done: (PalMarketplaceListing?, String?) -> Unit) {
        // An invalid id reports an error and no request is made, so only UUID-shaped text ever
        // reaches the path.
        if (!validId(id, done)) return
        call("/api/v1/marketplace/$id", parse = { parseListing(it, id) }, done = done)
    }

    fun seller(id: String, done: (PalUser?, String?) -> Unit) {
        if (!validId(id, done)) return
        call("/api/v1/marketplace/$id/seller", parse = { parseUser(it.getJSONObject("user")) }, done = done)
    }

    fun openChat(id: String, done: (PalMarketplaceChat?, String?) -> Unit) {
        if (!validId(id, done)) return
        call("/api/v1/marketplace/$id/chat", "POST", parse = { parseChat(it, id) }, done = done)
    }

    fun sellerChats(id: String, offset: Int, done: (PalMarketplaceChatsPage?, String?) -> Unit) {
        if (!validId(id, done)) return
        // The offset is clamped, so -5 becomes 0 and 250000 becomes 100000; nextOffset is null
        // when that field is absent or JSON null.
        call("/api/v1/marketplace/$id/chats?offset=${offset.coerceIn(0, 100000)}", parse = {
            val items = it.getJSONArray("items")
            val chats = List(items.length()) { index -> parseChat(items.getJSONObject(index), id) }
            PalMarketplaceChatsPage(chats, if (it.isNull("nextOffset")) null else it.getInt("nextOffset"))
        }, done = done)
    }

    fun save(id: String?, payload: JSONObject, reconcileCreated: Boolean = false, done: (PalMarketplaceListing?, String?) -> Unit) {
        if (id != null && !validId(id, done)) return
        // A null id creates a listing with POST on the collection path; otherwise the listing is
        // replaced with PUT.
        call(if (id == null) "/api/v1/marketplace" else "/api/v1/marketplace/$id", if (id == null) "POST" else "PUT", payload, {
            // The reply's clientId must equal the payload's; a payload without clientId makes
            // getString throw, which reaches the caller as the parse error message.
            parseListing(it, id).also { listing -> require(listing.clientId == payload.getString("clientId")) }
        }) { listing, error ->
            // A freshly created listing is saved once more under its new id when reconciliation is requested.
            if (listing != null && id == null && reconcileCreated) save(listing.id, payload, false, done)
            else done(listing, error)
        }
    }

    fun remove(id: String, done: (JSONObject?, String?) -> Unit) {
        if (!validId(id, done)) return
        call("/api/v1/marketplace/$id", "DELETE", parse = { it }, done = done)
    }

    private fun <T> call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        parse: (JSONObject) -> T,
        done: (T?, String?) -> Unit
    ) {
        // A null response reports the failure text, or a fixed message when that text is also
        // null.
        request(path, method, body) { response, failure ->
            if (response == null) done(null, failure ?: "Не удалось связаться с ПалКонт")
            else {
                // runCatching also catches require failures and missing JSON keys, so every
                // malformed reply ends as the same error message.
                val value = runCatching { parse(response) }
                if (value.isSuccess) done(value.getOrThrow(), null)
                else done(null, "Не удалось загрузить объявление. Повторите попытку.")
            }
        }
    }

    // Accepts only ids that are UUIDs in canonical lowercase form.
    private fun <T> validId(id: String, done: (T?, String?) -> Unit): Boolean {
        // The round trip rejects short forms such as "1-1-1-1-1", because toString pads each
        // group; any parse exception counts as false.
        if (runCatching { UUID.fromString(id).toString() == id.lowercase(Locale.ROOT) }.getOrDefault(false)) return true
        done(null, "Объявление недоступно")
        return false
    }

    /**
     * The listing sits under "item"; its id must match the requested one, except when creating.
     */
    private fun parseListing(value: JSONObject, expectedId: String?) =
        PalMarketplaceListing.parse(value.getJSONObject("item")).also { require(expectedId == null || it.id == expectedId) }

    private fun parseChat(value: JSONObject, expectedId: String?) = PalMarketplaceChat(
        listingId = value.getString("listingId"),
        conversation = parseConversation(value.getJSONObject("conversation")),
        openedThread = parseOpenedMessageThread(value)
    ).also {
        // The chat must belong to the requested listing, be a direct conversation, and its root
        // message and thread must point to that same conversation.
        require(it.listingId == expectedId && it.conversation.id.isNotBlank() && it.conversation.kind == "direct" &&
            it.openedThread.rootMessage.id.isNotBlank() && it.openedThread.rootMessage.conversationId == it.conversation.id &&
            it.openedThread.thread.rootMessageId == it.openedThread.rootMessage.id &&
            it.openedThread.thread.conversationId == it.conversation.id)
    }
}
