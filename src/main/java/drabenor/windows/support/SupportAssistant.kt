/*
 * Runs an assistant that reads chats on allowed accounts and posts replies through a staged flow:
 * read, then prepare, then send. "read" journals a snapshot holding a page revision hash, the
 * reply target and a timestamp. "prepare" turns a fresh, replyable snapshot into a signed draft
 * keyed by request id. "send" re-checks the conversation, revision, session and signature against
 * that draft before posting with the draft's client id. "send" and "receipt" first look for an
 * earlier delivery by client id, so a retry after an unknown outcome reports it instead of posting
 * again. Drafts move from prepared to sent or discarded and are saved after each change.
 */
package drabenor.windows.support

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessagesPage
import drabenor.windows.model.PalUser
import drabenor.windows.model.appendOutgoingSignature
import drabenor.windows.model.isAddressedTo
import drabenor.windows.model.normalizeOutgoingText

/**
 * The clock and id source are parameters. checkFresh compares now() with a stored createdAt, and
 * newId supplies both snapshot ids and draft client ids.
 */
class SupportAssistant(
    private val accounts: AssistantAccounts,
    private val api: AssistantApi,
    private val journal: AssistantJournal,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {

    // "status" is added to the result only when the branch returns. Failures escape as
    // SupportAssistantFailure, so a failed command never carries "ok".
    suspend fun execute(request: JSONObject): JSONObject = when (request.requiredString("command")) {
        "status" -> status(request)
        "prepare" -> prepare(request)
        "read" -> read(request)
        "send" -> send(request)
        "inbox" -> inbox(request)
        "receipt" -> receipt(request)
        "discard" -> discard(request)
        else -> throw SupportAssistantFailure("UNKNOWN_COMMAND")
    }.put("status", "ok")

    private suspend fun account(handle: String): Pair<AssistantAccount, PalUser> {
        // Only handles in assistantHandles may be used, so an unknown handle fails here before any
        // storage or network call.
        assistantRequire(handle in assistantHandles, "ACCOUNT_NOT_ALLOWED")
        val loaded = accounts.load(handle)
        val user = api.me(loaded)
        // The handle comparison ignores case but the user id must match exactly. For example,
        // stored "Help" against server "help" passes, while the same handle with a different id
        // fails.
        assistantRequire(user.handle.equals(handle, ignoreCase = true) && user.id == loaded.userId, "ACCOUNT_BINDING_MISMATCH")
        return loaded to user
    }

    // A missing or blank "account" means every allowed handle. A named handle is not checked here;
    // account() rejects it later.
    private fun handles(request: JSONObject): List<String> =
        request.optString("account").takeIf { it.isNotBlank() }?.let(::listOf)
            ?: assistantHandles.toList()

    // Each handle goes through account(), so one failing account fails the whole command rather
    // than being reported as disconnected.
    private suspend fun status(request: JSONObject): JSONObject {
        val values = JSONArray()
        handles(request).forEach { handle ->
            val (account, _) = account(handle)
            val conversations = api.conversations(account)
            values.put(
                JSONObject()
                    .put("account", handle)
                    .put("connected", true)
                    .put("signatureEnabled", account.signature.isNotBlank())
                    .put("conversations", conversations.size)
            )
        }
        // "connected" is always true in the output, because any account that could not bind has
        // already thrown.
        return JSONObject().put("accounts", values).put("headless", true)
    }

    private suspend fun inbox(request: JSONObject): JSONObject {
        // With no "kinds" array the filter is {"direct"}. An empty array yields an empty set,
        // which the next check rejects.
        val kinds = request.optJSONArray("kinds")?.let { array ->
            (0 until array.length()).map { array.getString(it) }.toSet()
        } ?: setOf("direct")
        assistantRequire(kinds.isNotEmpty() && kinds.all { it == "direct" || it == "group" || it == "discussion" }, "KIND_NOT_ALLOWED")
        // The limit applies per account, not to the combined list.
        val limit = request.optInt("limit", 20)
        assistantRequire(limit in 1..100, "INVALID_LIMIT")
        val results = JSONArray()
        handles(request).forEach { handle ->
            val (account, profile) = account(handle)
            // Conversations whose other participant is the account itself are dropped, and the
            // rest are ordered newest first by updatedAt.
            val conversations = api.conversations(account)
                .filter { it.kind in kinds && it.otherUser?.id != profile.id }
                .sortedByDescending { it.updatedAt }
            val dialogs = JSONArray()
            conversations.take(limit).forEach { conversation ->
                dialogs.put(
                    JSONObject()
                        .put("conversationId", conversation.id)
                        .put("kind", conversation.kind)
                        .put("title", conversation.title)
                        .put("unread", conversation.unread)
                        .put("updatedAt", conversation.updatedAt)
                        .put("lastMessage", conversation.lastMessage?.let { messageJson(it, profile.id, 500) } ?: JSONObject.NULL)
                )
            }
            // hasMore compares the filtered count with the limit. For example, 25 matches with
            // limit 20 lists 20 and sets hasMore to true.
            results.put(
                JSONObject()
                    .put("account", handle)
                    .put("conversations", dialogs)
                    .put("hasMore", conversations.size > limit)
            )
        }
        return JSONObject().put("accounts", results)
    }

    private suspend fun read(request: JSONObject): JSONObject {
        val (account, profile) = account(request.requiredString("account"))
        val conversationId = request.requiredString("conversationId")
        // A blank threadPostId is treated as null, meaning the main conversation history.
        val thread = request.optString("threadPostId").takeIf { it.isNotBlank() }
        val limit = request.optInt("limit", 30)
        assistantRequire(limit in 1..100, "INVALID_LIMIT")
        val conversation = api.conversation(account, conversationId)
        allowedConversation(conversation, conversationId, profile.id)
        val page = api.page(account, conversationId, thread)
        validatePage(page, conversationId, thread)
        // The latest message is chosen by sequence, not by list position.
        val latest = page.messages.maxByOrNull { it.sequence }
        // A reply is allowed only when the newest message comes from someone else and, outside
        // direct chats, is addressed to this profile. The conversation must also be unblocked in
        // every direction and postable.
        val replyable = latest != null &&
            latest.sender.id != profile.id &&
            (conversation.kind == "direct" || latest.isAddressedTo(profile)) &&
            !conversation.blocked &&
            !conversation.blockedByMe &&
            !conversation.blockedByPeer &&
            conversation.canPost
        // A snapshot is saved even when it is not replyable; prepare rejects it later through
        // canReply.
        val snapshotId = newId()
        // threadPostId is stored as "" when absent, matching the optString reads used by send and
        // accept.
        journal.saveSnapshot(
            snapshotId,
            JSONObject()
                .put("account", account.handle)
                .put("userId", account.userId)
                .put("conversationId", conversationId)
                .put("kind", conversation.kind)
                .put("threadPostId", thread ?: "")
                .put("revision", revision(page))
                .put("createdAt", now())
                .put("canReply", replyable)
                .put("replyTo", latest?.id ?: "")
        )
        // Messages are returned oldest first, keeping the last `limit`. For example, 45 messages
        // with limit 30 returns the newest 30 with hasMore true. Nothing is marked read.
        return JSONObject()
            .put("account", account.handle)
            .put("conversationId", conversationId)
            .put("kind", conversation.kind)
            .put("title", conversation.title)
            .put("snapshotId", snapshotId)
            .put("canReply", replyable)
            .put("messages", JSONArray(page.messages.sortedBy { it.sequence }.takeLast(limit).map { messageJson(it, profile.id) }))
            .put("hasMore", page.hasMore || page.messages.size > limit)
            .put("markedRead", false)
    }

    private suspend fun prepare(request: JSONObject): JSONObject {
        val requestId = requestId(request)
        val snapshotId = request.requiredString("snapshotId")
        // The text is normalized before the length check, so the 8000 limit applies to the
        // normalized body.
        val body = normalizeOutgoingText(request.requiredString("text"), emptyList()).text
        assistantRequire(body.isNotBlank() && body.length <= 8000, "INVALID_TEXT")
        // Replaying a request id with the same snapshot and text returns the stored preview, even
        // once sent. This happens before the freshness check, so a replay works after the snapshot
        // expires. Different inputs under the same id conflict.
        journal.draft(requestId)?.let { existing ->
            assistantRequire(existing.getString("snapshotId") == snapshotId && existing.getString("baseText") == body, "REQUEST_ID_CONFLICT")
            assistantRequire(existing.getString("state") != "discarded", "DRAFT_DISCARDED")
            return draftPreview(existing)
        }
        val snapshot = journal.snapshot(snapshotId) ?: throw SupportAssistantFailure("SNAPSHOT_NOT_FOUND")
        snapshot.checkFresh()
        assistantRequire(snapshot.getBoolean("canReply"), "NO_PENDING_INCOMING")
        val (account, profile) = account(snapshot.getString("account"))
        assistantRequire(snapshot.getString("userId") == profile.id, "ACCOUNT_BINDING_MISMATCH")
        // A new draft is refused when any non-discarded draft, sent ones included, already targets
        // the same user, conversation and reply message. This holds even under a different request
        // id.
        assistantRequire(
            journal.drafts().none {
                it.optString("state") != "discarded" &&
                    it.optString("userId") == profile.id &&
                    it.optString("conversationId") == snapshot.getString("conversationId") &&
                    it.optString("replyTo") == snapshot.getString("replyTo")
            },
            "REPLY_ALREADY_PREPARED"
        )
        // The signature is appended after normalizing. The 8500 cap below leaves room beyond the
        // 8000-character body limit.
        val signed = appendOutgoingSignature(
            normalizeOutgoingText(body, emptyList()),
            account.signature
        ).text
        assistantRequire(signed.length <= 8500, "INVALID_TEXT")
        // The draft copies every snapshot field, including createdAt. Freshness in send is
        // therefore still measured from the time of read.
        val draft = JSONObject(snapshot.toString())
            .put("requestId", requestId)
            .put("snapshotId", snapshotId)
            .put("clientId", newId())
            .put("baseText", body)
            .put("text", signed)
            .put("signatureHash", hash(account.signature))
            .put("state", "prepared")
            .put("attempted", false)
        journal.saveDraft(requestId, draft)
        return draftPreview(draft)
    }

    private suspend fun send(request: JSONObject): JSONObject {
        val requestId = requestId(request)
        val draft = journal.draft(requestId) ?: throw SupportAssistantFailure("DRAFT_NOT_FOUND")
        assistantRequire(draft.getString("state") != "discarded", "DRAFT_DISCARDED")
        val (account, profile) = account(draft.getString("account"))
        assistantRequire(draft.getString("userId") == profile.id, "ACCOUNT_BINDING_MISMATCH")
        // A draft already marked sent returns its recorded receipt without any network call.
        if (draft.getString("state") == "sent") return draftReceipt(draft, recovered = true)

        // The delivery lookup by client id runs before any other check. A post that landed during
        // an earlier attempt is accepted even if the conversation has changed since.
        api.delivery(account, draft.getString("conversationId"), draft.getString("clientId"))?.let { delivered ->
            return accept(draft, delivered, recovered = true)
        }
        // Only a first attempt must be fresh. Once attempted is true, a retry may pass the
        // 30-minute window so an uncertain delivery can still be finished.
        if (!draft.getBoolean("attempted")) draft.checkFresh()
        val conversation = api.conversation(account, draft.getString("conversationId"))
        allowedConversation(conversation, draft.getString("conversationId"), profile.id)
        assistantRequire(
            conversation.kind == draft.getString("kind") &&
                conversation.canPost &&
                !conversation.blocked &&
                !conversation.blockedByMe &&
                !conversation.blockedByPeer,
            "CONVERSATION_NOT_WRITABLE"
        )
        val thread = draft.optString("threadPostId").takeIf { it.isNotBlank() }
        val page = api.page(account, conversation.id, thread)
        validatePage(page, conversation.id, thread)
        // Any new message, edit, attachment change or cursor change alters the revision hash and
        // stops the send.
        assistantRequire(revision(page) == draft.getString("revision"), "CONVERSATION_CHANGED")
        val latest = page.messages.maxByOrNull { it.sequence }
        assistantRequire(
            latest != null &&
                latest.id == draft.getString("replyTo") &&
                latest.sender.id != profile.id &&
                (conversation.kind == "direct" || latest.isAddressedTo(profile)),
            "NO_PENDING_INCOMING"
        )
        val latestAccount = accounts.load(account.handle)
        // The account is reloaded so that a replaced token or user fails before posting.
        assistantRequire(latestAccount.userId == account.userId && latestAccount.token == account.token, "SESSION_CHANGED")
        assistantRequire(hash(latestAccount.signature) == draft.getString("signatureHash"), "SIGNATURE_CHANGED")
        // attempted is persisted before the post. discard then refuses the draft, and later
        // retries skip the freshness check.
        draft.put("attempted", true)
        journal.saveDraft(requestId, draft)
        val message = api.send(
            account,
            conversation.id,
            draft.getString("text"),
            draft.getString("replyTo"),
            thread,
            draft.getString("clientId")
        )
        return accept(draft, message, recovered = false)
    }

    // Receipt never posts. It only reports the stored state or a delivery found by client id.
    private suspend fun receipt(request: JSONObject): JSONObject {
        val draft = journal.draft(requestId(request)) ?: throw SupportAssistantFailure("DRAFT_NOT_FOUND")
        val (account, _) = account(draft.getString("account"))
        assistantRequire(account.userId == draft.getString("userId"), "ACCOUNT_BINDING_MISMATCH")
        // Finished drafts answer from the journal alone.
        if (draft.getString("state") == "sent" || draft.getString("state") == "discarded") {
            return draftReceipt(draft, recovered = true)
        }
        val message = api.delivery(account, draft.getString("conversationId"), draft.getString("clientId"))
        // When no delivery exists, the current prepared state is returned with recovered false.
        return message?.let { accept(draft, it, recovered = true) } ?: draftReceipt(draft, recovered = false)
    }

    private fun discard(request: JSONObject): JSONObject {
        val requestId = requestId(request)
        val draft = journal.draft(requestId) ?: throw SupportAssistantFailure("DRAFT_NOT_FOUND")
        // Discarding is refused once a post may have been made, that is, after any attempt or once
        // sent.
        assistantRequire(draft.getString("state") != "sent" && !draft.getBoolean("attempted"), "DELIVERY_MAY_EXIST")
        draft.put("state", "discarded")
        journal.saveDraft(requestId, draft)
        return draftReceipt(draft, recovered = false)
    }

    private fun accept(draft: JSONObject, message: PalMessage, recovered: Boolean): JSONObject {
        // The delivered message must match the draft's conversation, sender, exact signed text and
        // thread. A null thread compares as "" on both sides.
        assistantRequire(
            message.conversationId == draft.getString("conversationId") &&
                message.sender.id == draft.getString("userId") &&
                message.text == draft.getString("text") &&
                (message.threadPostId.orEmpty() == draft.optString("threadPostId")),
            "DELIVERY_MISMATCH"
        )
        // The message id and sequence are recorded so later receipts can report them without the
        // network.
        draft.put("state", "sent")
            .put("messageId", message.id)
            .put("sequence", message.sequence)
        journal.saveDraft(draft.getString("requestId"), draft)
        return draftReceipt(draft, recovered)
    }

    // Snapshots stay valid for 30 minutes.
    private fun JSONObject.checkFresh() {
        val age = now() - getLong("createdAt")
        // The range also rejects a createdAt in the future. For example, an age of 31 minutes,
        // which is 1,860,000 ms, fails.
        assistantRequire(age in 0..1_800_000L, "SNAPSHOT_EXPIRED")
    }

    private fun allowedConversation(conversation: PalConversation, id: String, profileId: String) {
        // The check rejects responses for another id, unlisted kinds, and conversations with
        // oneself.
        assistantRequire(
            conversation.id == id &&
                conversation.kind in setOf("direct", "group", "discussion") &&
                conversation.otherUser?.id != profileId,
            "CONVERSATION_NOT_ALLOWED"
        )
    }

    private fun validatePage(page: PalMessagesPage, conversationId: String, threadPostId: String?) {
        // Every message must belong to the requested conversation and exactly the requested
        // thread. With a null thread, any threaded message fails. An empty page passes.
        assistantRequire(
            page.messages.all { it.conversationId == conversationId && it.threadPostId == threadPostId },
            "HISTORY_SCOPE_MISMATCH"
        )
    }

    // A preview is the receipt plus the signed text that would be posted.
    private fun draftPreview(draft: JSONObject): JSONObject =
        draftReceipt(draft, recovered = false).put("text", draft.getString("text"))

    // Before sending, messageId comes out as "" and sequence as 0, through the optString and
    // optLong defaults.
    private fun draftReceipt(draft: JSONObject, recovered: Boolean): JSONObject = JSONObject()
        .put("requestId", draft.getString("requestId"))
        .put("account", draft.getString("account"))
        .put("conversationId", draft.getString("conversationId"))
        .put("state", draft.getString("state"))
        .put("attempted", draft.getBoolean("attempted"))
        .put("recovered", recovered)
        .put("messageId", draft.optString("messageId"))
        .put("sequence", draft.optLong("sequence"))
}

// Fingerprint of a page: its change cursor and its messages in sequence order.
fun revision(page: PalMessagesPage): String {
    // Sorting makes the hash independent of page order. editedAt and attachment ids are included,
    // so edits also change the hash.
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
 * Text is cut to textLimit, which inbox sets to 500. For example, a 600-character message yields
 * 500 characters with textTruncated true.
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
        // The value must be a JSON string; a number such as 5 fails even though optString would
        // render it. Blank values and values over 20,000 characters also fail.
        assistantRequire(has(key) && get(key) is String && it.isNotBlank() && it.length <= 20_000, "INVALID_REQUEST")
    }

private fun requestId(request: JSONObject): String =
    request.requiredString("requestId").also {
        // Ids must be 8 to 100 characters drawn from letters, digits, underscore and hyphen; "abc"
        // fails.
        assistantRequire(Regex("[A-Za-z0-9_-]{8,100}").matches(it), "INVALID_REQUEST_ID")
    }
