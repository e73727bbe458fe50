/*
 * Finds share recipients for a search query and forwards a fixed set of messages to them.
 * MessageShareSession must run prepare first, which resolves each source, downloads its
 * attachments into local files and stores the result with the options; sendTo then posts the
 * comment and each message for one recipient through PalMessageSendAttempts, uploading files and
 * handing drafts to MessageShareTransport. Each step checks the caller's isCurrent callback and
 * the closed flag, throwing CancellationException once either fails. Recipients that finish are
 * recorded in completed, so later calls skip them.
 */
package drabenor.windows.state

import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser
import java.io.File
import java.util.concurrent.CancellationException
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageExportException
import drabenor.windows.model.PalMessageSendAttempts
import drabenor.windows.model.messageShareOrigin
import drabenor.windows.model.normalizeOutgoingText
import drabenor.windows.model.requireMessageExportAllowed
import drabenor.windows.model.resolveExternalPost

fun messageShareRecipients(
    conversations: List<PalConversation>,
    users: List<PalUser>,
    query: String,
    channels: Boolean,
): List<MessageShareRecipient> {
    // Trims, drops one leading "@", lowercases and replaces U+0451 with U+0435 so both spellings
    // match; " @Alex " becomes "alex".
    val normalized = query.trim().removePrefix("@").lowercase().replace('\u0451', '\u0435')
    val words = normalized.split(Regex("\\s+")).filter(String::isNotEmpty)
    // A candidate matches when every query word is a substring of its non-null parts joined by
    // spaces, after the same folding; with no words, everything matches.
    fun matches(vararg parts: String?): Boolean = words.all { word ->
        parts.filterNotNull().joinToString(" ").lowercase().replace('\u0451', '\u0435').contains(word)
    }
    // Only postable, unblocked chats of the requested kind: channels=true keeps channels only,
    // false keeps every other kind.
    val chats = conversations.filter { it.canPost && !it.blocked && (it.kind == "channel") == channels }
    val result = chats.filter { matches(it.title, it.publicHandle, it.otherUser?.handle, it.otherUser?.displayName) }
        .map { MessageShareRecipient(conversation = it) }
        .toMutableList()
    // Users are added only outside channel mode and only for a non-empty query; a user who already
    // has a direct chat in the list is offered as that chat.
    if (!channels && words.isNotEmpty()) {
        users.filter { matches(it.displayName, it.handle) }.forEach { user ->
            (chats.firstOrNull { it.kind == "direct" && it.otherUser?.id == user.id }
                ?.let { MessageShareRecipient(conversation = it) } ?: MessageShareRecipient(user = user))
                .also(result::add)
        }
    }
    // Keeps the first entry per key, so a user that duplicates a listed direct chat is dropped.
    return result.distinctBy(MessageShareRecipient::key)
}

internal class MessageShareSession(
    sources: List<PalMessage>,
    val accountToken: String,
) {
    /**
     * Deduplicated by conversation and message id, then ordered by sequence, so messages go out in
     * chat order whatever the selection order was.
     */
    val sources: List<PalMessage> = sources
        .distinctBy { it.conversationId to it.id }
        .sortedBy { it.sequence }

    /**
     * Runs the comment and message sends; its hasStarted flag is what locks the options in
     * prepare.
     */
    private val attempts = PalMessageSendAttempts()
    private var prepared: List<PreparedShareMessage>? = null
    private var options: MessageShareOptions? = null
    /**
     * Keys of recipients whose sendTo ran to the end, in completion order.
     */
    val completed = LinkedHashSet<String>()
    val destinations = mutableMapOf<String, PalConversation>()

    val hasStarted: Boolean
        get() = attempts.hasStarted

    var closed = false
        private set

    fun close() {
        // After this, every current check throws, so any running prepare or sendTo stops at its
        // next check.
        closed = true
        prepared = null
        destinations.clear()
    }

    suspend fun prepare(
        value: MessageShareOptions,
        transport: MessageShareTransport,
        isCurrent: () -> Boolean,
    ) {
        current(isCurrent)
        require(sources.isNotEmpty()) { "Выберите сообщения" }
        // Once sending has begun, a repeat call with equal options does nothing and different
        // options are rejected, so later recipients get the same content as earlier ones.
        if (hasStarted) {
            require(value == options) {
                "Отправка уже началась. Завершите её с прежним комментарием и авторством"
            }
            return
        }

        // Shared across all sources, so an attachment id that appears twice is downloaded once.
        val files = LinkedHashMap<String, File>()
        val packages = sources.map { message ->
            requireMessageExportAllowed(message)
            current(isCurrent)
            // Quoted posts are fetched through the transport, with currency checked before and
            // after each fetch.
            val resolved = resolveExternalPost(message) { quote ->
                current(isCurrent)
                transport.source(quote).also { current(isCurrent) }
            }
            // True when the resolved content has a poll or a text background.
            val styled = resolved.contentSource
                ?.let { it.poll != null || it.textBackground != null } == true
            if (value.hideSource && styled) {
                throw PalMessageExportException("Опрос и фирменную подложку можно отправить только с первоисточником")
            }
            // Posts with a poll or a text background are shared without a copy of their content
            val copy = resolved.takeIf { !styled }
            // With hideSource the origin is omitted; otherwise it is built from the message and
            // the copy, which may be null.
            val origin = if (value.hideSource) null else messageShareOrigin(message, copy)
            val downloaded = copy?.attachments.orEmpty().map { item ->
                current(isCurrent)
                val local = files.getOrPut(item.id) {
                    transport.download(item)
                        ?: throw PalMessageExportException("Не удалось загрузить вложение")
                }
                current(isCurrent)
                // A file counts as complete when it exists and its length equals the declared
                // size; a declared size of zero or less skips the length check.
                if (!(local.isFile &&
                        (item.size <= 0L || local.length() == item.size))
                ) {
                    throw PalMessageExportException("Вложение загружено не полностью")
                }
                local
            }
            PreparedShareMessage(message, copy, origin, downloaded)
        }
        current(isCurrent)
        // Stored only after every source succeeded, so a failure or cancellation leaves the
        // earlier prepared state untouched.
        prepared = packages
        options = value
    }

    suspend fun sendTo(
        recipient: MessageShareRecipient,
        target: PalConversation,
        transport: MessageShareTransport,
        isCurrent: () -> Boolean,
        onSent: (PalMessage) -> Unit,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
        onComment: (PalMessage) -> Unit = {},
    ) {
        current(isCurrent)
        // An already finished recipient is skipped, so repeating a share to it sends nothing.
        if (recipient.key in completed) return
        require(target.canPost && !target.blocked) {
            "В выбранный чат или канал нельзя отправить сообщение"
        }
        // Fails until prepare has completed once.
        val packages = requireNotNull(prepared) { "Сообщения ещё не подготовлены" }
        val settings = requireNotNull(options)
        val destination = target.id
        // The comment goes first; attempts supplies its client id.
        attempts.sendComment(
            text = settings.comment,
            destinationId = destination,
            isCurrent = { !closed && isCurrent() },
        ) { commentId ->
            val comment = normalizeOutgoingText(settings.comment, settings.commentEntities)
            val draft = MessageShareDraft(
                text = comment.text,
                clientId = commentId,
                entities = comment.entities,
            )
            // The comment is reported to both onSent and onComment.
            deliver(isCurrent, transport, target, { onSent(it); onComment(it) }, draft)
        }
        attempts.send(
            messages = sources,
            destinationId = destination,
            hideSource = settings.hideSource,
            isCurrent = { !closed && isCurrent() },
        ) { message, messageId ->
            requireMessageExportAllowed(message)
            // Finds the prepared package by conversation and message id; first throws if the
            // message is not among the prepared ones.
            val item = packages.first {
                it.source.id == message.id &&
                    it.source.conversationId == message.conversationId
            }
            // Reports a 1-based position, for example 2 of 3 for the second package.
            onProgress(packages.indexOf(item) + 1, packages.size)
            val attachments = item.copy?.attachments.orEmpty().mapIndexed { index, source ->
                current(isCurrent)
                // The id is stable per message and index, e.g. "<messageId>-file-0", so an upload
                // finished in an earlier attempt is recovered through uploaded instead of being
                // sent again.
                val clientFileId = "$messageId-file-$index"
                val recovered = transport.uploaded(clientFileId)
                current(isCurrent)
                // item.files follows the copy's attachment order, so the index lines up; the local
                // file is checked again before uploading.
                recovered ?: item.files[index].let { file ->
                    if (!(file.isFile &&
                            (source.size <= 0L || file.length() == source.size))
                    ) {
                        throw PalMessageExportException("Подготовленный файл недоступен. Повторите отправку из сообщения")
                    }
                    transport.upload(source, file, clientFileId).also {
                        current(isCurrent)
                    }
                }
            }
            // Uploaded attachments whose source at the same index carries the spoiler flag.
            val spoilerIds = attachments
                .filterIndexed { index, _ ->
                    item.copy?.attachments?.get(index)?.spoiler == true
                }.map { it.id }
            val content = item.copy
            val contentSource = content?.contentSource
            // Entities are kept only when the content source's text equals the copy's text;
            // otherwise the draft carries none.
            val entities = contentSource
                .takeIf { it?.text == content?.text }
                ?.entities.orEmpty()
            val draft = MessageShareDraft(
                text = content?.text.orEmpty(),
                clientId = messageId,
                attachments = attachments,
                entities = entities,
                spoilerAttachmentIds = spoilerIds,
                mediaLayout = contentSource?.mediaLayout ?: "grid",
                origin = item.origin,
            )
            deliver(isCurrent, transport, target, onSent, draft)
        }
        current(isCurrent)
        // Recorded only after the comment and all messages went through.
        completed += recipient.key
    }

    private fun current(isCurrent: () -> Boolean) {
        // Thrown as cancellation, so callers treat a closed session or changed state as a stop
        // rather than a send error.
        if (closed || !isCurrent()) throw CancellationException("Share session changed")
    }

    private suspend fun deliver(
        isCurrent: () -> Boolean,
        transport: MessageShareTransport,
        conversation: PalConversation,
        onSent: (PalMessage) -> Unit,
        draft: MessageShareDraft,
    ) {
        current(isCurrent)
        val sent = transport.send(
            conversation,
            draft,
        )
        current(isCurrent)
        // The returned message must belong to the target conversation; otherwise onSent is not
        // called.
        require(sent.conversationId == conversation.id) {
            "Не удалось подтвердить отправку в выбранный чат"
        }
        onSent(sent)
    }
}
