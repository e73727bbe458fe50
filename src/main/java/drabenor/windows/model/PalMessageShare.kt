/*
 * Builds what leaves the app when chat messages are shared outside it: export checks,
 * forward-chain resolution into PalExternalPost values, splitting into single-file parts, and
 * plain-text, HTML and MIME-type rendering. resolveExternalPost follows sourceQuote links through
 * a caller-supplied loader, checking every hop with requireMessageExportAllowed. It stops at the
 * first message with its own content, or at a quote that no longer matches its original. The
 * resulting posts feed externalShareParts, externalPostsText or externalPostsHtml, which share the
 * attribution and source-link logic. Every refusal is a PalMessageExportException carrying a
 * user-facing message.
 */
package drabenor.windows.model

/**
 * Inline, so the message lambda is only evaluated when the check fails.
 */
inline fun requireMessageShare(value: Boolean, message: () -> String) {
    if (!value) throw PalMessageExportException(message())
}

/**
 * Falls back in order through trimmed text, poll question and quote text, then a fixed label
 * chosen by whether attachments exist, so the result is never blank.
 */
fun messageForwardPreview(message: PalMessage): String =
    message.text.trim().ifBlank { message.poll?.question?.trim().orEmpty() }
        .ifBlank { message.sourceQuote?.text?.trim().orEmpty() }
        .ifBlank { if (message.attachments.isNotEmpty()) "Вложение" else "Сообщение" }

fun messageQuotePreview(text: String): String {
    // Caps the text at 4000 code points and counts by code point so a surrogate pair is never
    // split; a 5000-code-point string keeps its first 4000, and a shorter one is returned whole.
    val end = text.offsetByCodePoints(0, minOf(4_000, text.codePointCount(0, text.length)))
    return text.substring(0, end)
}

fun sourceQuoteDuplicatesMessageContent(message: PalMessage): Boolean {
    val quote = message.sourceQuote ?: return false
    // For an attachment-only message the visible content is the attachment label, so it matches a
    // quote that was itself that label; a message with neither text nor attachments never counts
    // as a duplicate.
    val visible = when {
        message.text.isNotBlank() -> message.text.trim()
        message.attachments.isNotEmpty() -> "Вложение"
        else -> return false
    }
    return quote.text.trim() == messageQuotePreview(visible).trim()
}

fun messageShareOrigin(
    source: PalMessage,
    copy: PalExternalPost?
): PalMessageShareOrigin {
    // With a resolved copy, the message its content actually came from is the origin candidate
    // rather than the message being shared.
    val original = copy?.contentSource ?: source
    val quote = original.sourceQuote
    if (copy != null && quote != null &&
        sourceQuoteDuplicatesMessageContent(original)
    ) {
        // Содержимое совпадает с цитатой источника, поэтому источником
        // становится цитируемое сообщение, и оно должно открываться.
        requireMessageShare(quote.canOpen) {
            "Оригинал недоступен. Можно отправить без первоисточника"
        }
        return PalMessageShareOrigin(quote.messageId, quote.text)
    }
    // Otherwise the candidate is the origin, previewed with the same fallback and truncation that
    // quote comparison uses.
    return PalMessageShareOrigin(
        messageId = original.id,
        text = messageQuotePreview(messageForwardPreview(original))
    )
}

fun externalShareParts(
    posts: List<PalExternalPost>,
    comment: String = ""
): List<PalExternalSharePart> {
    // A non-blank comment becomes a leading part numbered 0, so source posts are numbered from 1.
    val textPart = if (comment.isBlank()) emptyList() else listOf(
        PalExternalSharePart(
            PalExternalPost(text = comment, attachments = emptyList(), author = ""),
            messageNumber = 0,
            attachmentNumber = 0,
            attachmentCount = 0
        )
    )
    // Posts [A with two files, B with none] give A(1,1,2) with full metadata, A(1,2,2) with text
    // and author cleared, and B(2,0,0).
    val sourceParts = posts.flatMapIndexed { sourceIndex, post ->
        // Подпись и метаданные источника переносятся лишь на первый файл поста,
        // каждая часть содержит не более одного файла.
        if (post.attachments.isEmpty()) {
            listOf(PalExternalSharePart(post, sourceIndex + 1, 0, 0))
        } else {
            post.attachments.mapIndexed { fileIndex, attachment ->
                PalExternalSharePart(
                    post = if (fileIndex == 0) post.copy(attachments = listOf(attachment))
                    else post.copy(
                        text = "",
                        attachments = listOf(attachment),
                        author = "",
                        authorHandle = null,
                        sourceReference = null,
                        forwardedBy = ""
                    ),
                    messageNumber = sourceIndex + 1,
                    attachmentNumber = fileIndex + 1,
                    attachmentCount = post.attachments.size
                )
            }
        }
    }
    return textPart + sourceParts
}

/** Бросает [PalMessageExportException], если сообщение нельзя переслать за пределы чата. */
fun requireMessageExportAllowed(message: PalMessage) {
    // Own messages pass whatever the sender's copy setting; the checks run in order and the first
    // failure throws.
    requireMessageShare(message.mine || message.sender.allowContentCopy) {
        "Автор запретил копирование этого сообщения"
    }
    requireMessageShare(!message.isExpired()) { "Сообщение уже недоступно" }
    // Only the delivery state "sent" passes.
    requireMessageShare(message.localDeliveryState == "sent") {
        "Дождитесь отправки сообщения"
    }
    requireMessageShare(message.attachments.all { it.available }) {
        "Одно из вложений недоступно"
    }
}

/**
 * Раскрывает цепочку пересылок (не более 16 звеньев) до сообщения с собственным содержимым.
 *
 * [loadSource] загружает оригинал по цитате. Если оригинал не загружен, не открывается
 * или не совпадает с цитатой по идентификаторам, бросается [PalMessageExportException].
 * Если текст цитаты расходится с содержимым оригинала, возвращается сама цитата.
 */
suspend fun resolveExternalPost(
    message: PalMessage,
    loadSource: suspend (PalSourceQuote) -> PalMessage?
): PalExternalPost {
    var current = message
    var identity: PalSourceQuote? = null
    // Keyed by conversation and message id together; meeting a pair twice means the chain loops,
    // and export is refused.
    val seen = mutableSetOf<Pair<String, String>>()
    // At most 16 hops; leaving the loop without a result throws.
    repeat(16) {
        requireMessageExportAllowed(current)
        requireMessageShare(seen.add(current.conversationId to current.id)) {
            "Не удалось прочитать цепочку пересылки"
        }
        val quote = current.sourceQuote
        // A quoted message with no text and no attachments is a bare forward, so the walk moves on
        // to its original.
        if (quote == null || current.text.isNotBlank() || current.attachments.isNotEmpty()) {
            val content = when {
                // Quote text goes above the message's own text, separated by a blank line, unless
                // the quote only repeats that content.
                quote != null && !sourceQuoteDuplicatesMessageContent(current) ->
                    listOf(quote.text, current.text).filter { it.isNotEmpty() }.joinToString("\n\n")
                current.text.isNotEmpty() -> current.text
                else -> current.poll?.question.orEmpty()
            }
            // When the stopping message has no quote, the previous hop's quote still supplies the
            // author's name and handle.
            val resolvedIdentity = quote ?: identity
            // A sender handle is used only when the sender id does not start with "conversation:",
            // and under a quote only when the quote names that same sender.
            val handle = if (resolvedIdentity == null) {
                current.sender.handle?.takeIf { !current.sender.id.startsWith("conversation:") }
            } else {
                resolvedIdentity.senderHandle ?: current.sender.handle?.takeIf {
                    resolvedIdentity.senderId == current.sender.id &&
                        !resolvedIdentity.senderId.startsWith("conversation:")
                }
            }
            return PalExternalPost(
                text = content,
                attachments = current.attachments,
                author = resolvedIdentity?.senderName ?: current.sender.displayName,
                contentSource = current,
                authorHandle = handle,
                sourceReference = if (quote != null && sourceQuoteDuplicatesMessageContent(current)) {
                    // A quote that duplicates the content means the quoted message is the real
                    // source.
                    PalMessageReference(quote.conversationId, quote.messageId)
                } else PalMessageReference(current.conversationId, current.id)
            )
        }
        requireMessageShare(quote.canOpen) {
            "Нет доступа к оригиналу: нельзя отправить пост целиком"
        }
        // Kept so the loaded original is attributed as its quote described it.
        identity = quote
        current = loadSource(quote) ?: throw PalMessageExportException(
            "Не удалось загрузить оригинал поста. Повторите попытку"
        )
        // The loader's result must carry the quoted ids, or it cannot be treated as the original.
        requireMessageShare(
            current.id == quote.messageId && current.conversationId == quote.conversationId
        ) { "Не удалось проверить оригинал поста" }
        // If the original's preview no longer equals the quote, the original changed after
        // quoting, so the quote itself is returned as a text-only post.
        if (quote.text.trim() != messageQuotePreview(messageForwardPreview(current)).trim()) {
            val handle = quote.senderHandle ?: current.sender.handle
                ?.takeIf { quote.senderId == current.sender.id && !quote.senderId.startsWith("conversation:") }
            return PalExternalPost(
                text = quote.text,
                attachments = emptyList(),
                author = quote.senderName,
                authorHandle = handle,
                sourceReference = PalMessageReference(
                    quote.conversationId,
                    quote.messageId
                )
            )
        }
    }
    throw PalMessageExportException("Слишком длинная цепочка пересылки")
}

fun externalPostsText(
    posts: List<PalExternalPost>,
    hideSource: Boolean
): String = posts.joinToString("\n\n") { post ->
    if (hideSource || post.author.isBlank()) post.text
    else listOfNotNull(
        externalPostAttribution(post),
        post.text.ifEmpty { null },
        externalPostSourceUrl(post)
    ).joinToString("\n\n")
}

private fun externalPostAttribution(post: PalExternalPost): String =
    if (post.forwardedBy.isBlank()) "↪ ${post.author}"
    else "${post.forwardedBy} ↪ ${post.author}"

/**
 * Direct sources link to the author's profile through the handle, others to the referenced
 * message.
 */
fun externalPostSourceUrl(post: PalExternalPost): String? =
    if (post.sourceIsDirect) post.authorHandle?.let(::drabeNorProfileShareUrl)
    else post.sourceReference?.let(PalMessageReference::shareUrl)

fun externalPostsHtml(
    posts: List<PalExternalPost>,
    hideSource: Boolean
): String = posts.joinToString("<br><br>") { post ->
    val text = shareHtmlEscape(post.text).replace("\n", "<br>")
    if (hideSource || post.author.isBlank()) text
    else listOfNotNull(
        shareHtmlEscape(externalPostAttribution(post)),
        text.ifEmpty { null },
        externalPostSourceUrl(post)?.let(::shareHtmlEscape)?.let { url ->
            """<a href="$url">$url</a>"""
        }
    ).joinToString("<br><br>")
}

/**
 * & is replaced first so entities produced by later replacements are not escaped again.
 */
private fun shareHtmlEscape(value: String): String = value.replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

fun externalShareMimeType(attachments: List<PalAttachment>): String {
    if (attachments.isEmpty()) return "text/plain"
    // Parameters after ';' are dropped, and anything not shaped like type/subtype becomes
    // application/octet-stream.
    val types = attachments.map { it.mimeType.lowercase().substringBefore(';').trim() }
        .map { candidate ->
            candidate.takeIf { it.matches(Regex("[a-z0-9.+-]+/[a-z0-9.+-]+")) }
                ?: "application/octet-stream"
        }
        .distinct()
    if (types.size == 1) return types.single()
    val families = types.map { it.substringBefore('/') }.distinct()
    return if (families.size == 1) "${families.single()}/*" else "*/*"
}
