/*
 * Helpers over the chat and store models: they decide which messages a viewer sees or is addressed
 * by, merge thread counters and viewer state, and choose gallery assets and image URLs for store
 * products. Each function builds its result from its arguments, using copy, filter or new lists,
 * and the only value shared between them is the private mention pattern at the end. Visibility
 * runs the expiry check before the membership-event check. Addressed targets depend on
 * isAddressedTo, and the product tile and detail URLs take the first entry of presentationAssets,
 * so its ordering decides which image is shown.
 */
package drabenor.windows.model

import java.time.Instant
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Yields a nested quote only when sourceMessage is the very message current points at and carries
 * no text or attachments of its own; any mismatch returns null.
 */
fun nestedOpenableSourceQuote(
    current: PalSourceQuote,
    sourceMessage: PalMessage,
): PalSourceQuote? =
    if (
        sourceMessage.id != current.messageId ||
        sourceMessage.conversationId != current.conversationId ||
        sourceMessage.text.isNotBlank() ||
        sourceMessage.attachments.isNotEmpty()
    ) {
        null
    } else {
        // The nested quote must be openable, have both ids, point at a different message and
        // repeat the same trimmed text; a blank current text never matches.
        val nested = sourceMessage.sourceQuote?.takeIf {
            it.canOpen &&
                it.messageId.isNotBlank() &&
                it.conversationId.isNotBlank() &&
                current.text.isNotBlank() &&
                it.messageId != current.messageId &&
                it.text.trim() == current.text.trim()
        }
        nested
    }

fun mergeMessageThreadEventCounters(
    existing: PalMessageThreadSummary?,
    rootMessageId: String,
    conversationId: String,
    exactReplyCount: Int?,
    exactUnreadCount: Int?,
    incrementReply: Boolean,
    incrementUnread: Boolean,
): PalMessageThreadSummary {
    // With no prior summary, one is started from the root id, and conversationId fills both
    // remaining positional arguments.
    val base = existing ?: PalMessageThreadSummary(rootMessageId, conversationId, conversationId)
    // An exact count wins and is clamped at zero; otherwise the old count may grow by one. For
    // example, replyCount 4 with no exact count and incrementReply gives 5, while an exact count
    // of -2 gives 0.
    return base.copy(
        replyCount = exactReplyCount?.coerceAtLeast(0)
            ?: (base.replyCount + if (incrementReply) 1 else 0),
        unreadCount = exactUnreadCount?.coerceAtLeast(0)
            ?: (base.unreadCount + if (incrementUnread) 1 else 0),
    )
}

fun mergeMessageThreadViewerState(
    existing: PalMessageThreadSummary?,
    incoming: PalMessageThreadSummary,
): PalMessageThreadSummary {
    if (existing == null) return incoming
    // Timestamps are compared as strings. A newer existing state keeps incoming from overwriting
    // it, and if either side is blank, incoming is applied.
    if (
        existing.viewerUpdatedAt.isNotBlank() &&
        incoming.viewerUpdatedAt.isNotBlank() &&
        existing.viewerUpdatedAt > incoming.viewerUpdatedAt
    ) {
        return existing
    }
    // The viewer fields are replaced outright, but the topic fields keep their existing values
    // when incoming has null.
    return existing.copy(
        unreadCount = incoming.unreadCount,
        notificationMode = incoming.notificationMode,
        canManage = incoming.canManage,
        viewerUpdatedAt = incoming.viewerUpdatedAt,
        topicTitle = incoming.topicTitle ?: existing.topicTitle,
        topicIcon = incoming.topicIcon ?: existing.topicIcon,
        parentTopicId = incoming.parentTopicId ?: existing.parentTopicId,
    )
}

fun PalMessage.isExpired(now: Instant = Instant.now()): Boolean {
    // A missing or blank expiry means the message never expires.
    val deadline = expiresAt?.takeIf { it.isNotBlank() } ?: return false
    return runCatching {
        // A deadline equal to now already counts as expired, and an unparsable deadline counts as
        // not expired.
        !Instant.parse(deadline).isAfter(now)
    }.getOrDefault(false)
}

fun PalMessage.isAdminOnlyMembershipEvent(): Boolean =
    entities.any { it.type == "system_event" && it.value == "member_joined" }

fun canViewAdminOnlyMembershipEvents(role: String): Boolean =
    role == "owner" || role == "admin"

fun messagesVisibleToConversationRole(
    messages: List<PalMessage>,
    role: String,
    now: Instant = Instant.now(),
): List<PalMessage> {
    val active = messages.filterNot { it.isExpired(now) }
    return if (canViewAdminOnlyMembershipEvents(role)) {
        active
    } else {
        active.filterNot { it.isAdminOnlyMembershipEvent() }
    }
}

fun messagesForConversation(conversationId: String, messages: List<PalMessage>): List<PalMessage> =
    messages.filter { it.conversationId == conversationId }

fun PalMessage.isAddressedTo(user: PalUser): Boolean {
    // The viewer's own messages are never treated as addressed to the viewer.
    if (mine || sender.id == user.id) return false
    if (replyTo?.sender?.id == user.id || sourceQuote?.senderId == user.id) return true
    // A non-null mention list decides on its own, so an empty list returns false without checking
    // the text.
    mentionedUserIds?.let { return user.id in it }
    val handle = user.handle.trim().trimStart('@').lowercase()
    if (handle.isBlank()) return false
    return entities.any { entity ->
        entity.type == "mention" &&
            entity.value?.trim()?.trimStart('@')?.lowercase() == handle
    } || palMessageMentionPattern.findAll(text).any { match ->
        match.groupValues.getOrNull(1)?.lowercase() == handle
    }
}

/**
 * Current comes first, so on a duplicate thread/message pair the current entry is kept. The result
 * is ordered newest sequence first.
 */
fun mergeAddressedMessageTargets(
    current: List<PalAddressedMessageTarget>,
    incoming: List<PalAddressedMessageTarget>,
): List<PalAddressedMessageTarget> =
    (current + incoming)
        .distinctBy { it.threadPostId to it.messageId }
        .sortedByDescending { it.sequence }

fun addressedTargetsFromLoadedMessages(
    messages: List<PalMessage>,
    viewer: PalUser,
    lastReadSequence: Long?,
    unreadCount: Int,
): List<PalAddressedMessageTarget> {
    if (unreadCount <= 0) return emptyList()
    // With a known read position, every later message from others counts as unread, whatever
    // unreadCount says. Without one, the newest unreadCount messages are used: with unreadCount 3,
    // these are the three highest sequences.
    val unread = if (lastReadSequence != null) {
        messages.filter { !it.mine && it.sequence > lastReadSequence }
    } else {
        messages.filterNot { it.mine }.sortedByDescending { it.sequence }.take(unreadCount)
    }
    return unread
        .asSequence()
        .filter { it.threadPostId == null && it.isAddressedTo(viewer) }
        .map { PalAddressedMessageTarget(messageId = it.id, sequence = it.sequence) }
        .sortedByDescending { it.sequence }
        .toList()
}

fun PalStoreAsset.thumbnailImageUrl(): String =
    thumbnailUrl.ifBlank { detailUrl.ifBlank { url } }

fun PalStoreAsset.detailImageUrl(): String =
    detailUrl.ifBlank { url.ifBlank { thumbnailUrl } }

fun PalStoreAsset.zoomImageUrl(): String =
    zoomUrl.ifBlank { detailImageUrl() }

/**
 * Gallery order for presentation:
 * 1. The cover asset (see [PalStoreProduct.coverMediaId]) and assets with [PalStoreAsset.isStarting] first.
 * 2. Remaining assets after them; ties are ordered by id.
 * Without usable assets, a single asset is built from the product's cover fields or its image URL.
 */
fun PalStoreProduct.presentationAssets(): List<PalStoreAsset> {
    // Only image or video assets with a URL are kept; for duplicate ids, the first one stays.
    val media = assets
        .filter { it.kind == "image" || it.kind == "video" }
        .filter { it.url.isNotBlank() }
        .distinctBy { it.id }
    // An explicit coverMediaId takes precedence even if no kept asset has that id.
    val startingId = coverMediaId
        ?: media.firstOrNull { it.isStarting }?.id

    fun rank(asset: PalStoreAsset): Int = when {
        startingId != null && asset.id == startingId -> 0
        asset.isStarting -> 0
        else -> 1
    }

    // Rank 0 sorts before 1 and ties go by ascending id; for example, starting id 9 with ids 3 and
    // 5 gives 9, 3, 5.
    val ordered = media.sortedWith(compareBy(::rank, { it.id }))
    if (ordered.isNotEmpty()) return ordered

    val coverUrl = coverMediaUrl
    if (coverUrl.isNotBlank()) {
        val coverAsset = PalStoreAsset(
            id = coverMediaId ?: -id,
            kind = coverMediaKind.ifBlank { "image" },
            url = coverUrl,
            title = name,
            isStarting = true,
            textOverlays = textOverlays,
            thumbnailUrl = coverMediaTileUrl.ifBlank { coverMediaUrl },
            detailUrl = coverMediaDetailUrl.ifBlank { coverMediaUrl },
            zoomUrl = coverMediaZoomUrl.ifBlank {
                coverMediaDetailUrl.ifBlank { coverMediaUrl }
            },
        )
        return listOf(coverAsset)
    }

    val tileUrl = imageUrl
    if (tileUrl.isNotBlank()) {
        return listOf(
            PalStoreAsset(
                id = -id,
                kind = "image",
                url = tileUrl,
                title = name,
                isStarting = true,
                textOverlays = textOverlays,
                thumbnailUrl = tileUrl,
                detailUrl = tileUrl,
                zoomUrl = tileUrl,
            ),
        )
    }
    return emptyList()
}

/** Thumbnail URL of the first presentation asset, or an empty string. */
fun PalStoreProduct.tileImageUrl(): String =
    presentationAssets().firstOrNull()?.thumbnailImageUrl().orEmpty()

/** Detail URL of the first presentation asset, or an empty string. */
fun PalStoreProduct.detailImageUrl(): String =
    presentationAssets().firstOrNull()?.detailImageUrl().orEmpty()

/**
 * Text overlays for [asset] in product presentation context.
 *
 * Prefer per-asset [PalStoreAsset.textOverlays]; otherwise fall back to product-level
 * [PalStoreProduct.textOverlays] for a starting asset or the cover asset only.
 */
fun PalStoreProduct.overlaysFor(asset: PalStoreAsset): List<PalCardTextOverlay> {
    if (asset.textOverlays.isNotEmpty()) return asset.textOverlays
    if (asset.isStarting) return textOverlays
    if (coverMediaId != null && asset.id == coverMediaId) return textOverlays
    return emptyList()
}

/**
 * Matches a handle of 3 to 32 characters after @ that starts and ends with a letter, digit or
 * underscore. The lookbehind skips an @ that follows such a character or a dot or dash, as in an
 * email address.
 */
private val palMessageMentionPattern = Regex(
    "(?<![a-z0-9_.-])@([a-z0-9_][a-z0-9_.-]{1,30}[a-z0-9_])(?![a-z0-9_.-])",
    RegexOption.IGNORE_CASE,
)
