package drabenor.windows.state

import java.time.LocalDate
import java.time.LocalTime
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.model.RootDestination
import drabenor.windows.model.belongsTo

internal val STORY_FILE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "mp4", "mov", "m4v", "webm")

private val LIVE_REFRESH_EVENTS = setOf(
    "message.new",
    "message.updated",
    "message.deleted",
    "conversation.changed",
    "conversation.updated",
    "conversation.read",
    "thread.message.new",
    "thread.message.updated",
    "thread.message.deleted",
    "thread.changed",
)

internal fun isAcceptedDeletedMessage(error: Throwable): Boolean {
    return error is DrabeNorApiException && error.errorCode == "message_already_accepted_deleted"
}

/**
 * A null kind matches everything. "application" checks only the item kind, never the MIME type.
 */
internal fun demoMediaMatchesKind(item: PalMediaItem, kind: String?): Boolean = when (kind) {
    null -> true
    "audio" -> item.kind == "audio" || item.attachment.mimeType.startsWith("audio/")
    "photo" -> item.kind == "photo" || item.attachment.mimeType.startsWith("image/")
    "video" -> item.kind == "video" || item.attachment.mimeType.startsWith("video/")
    "application" -> item.kind in setOf("file", "application")
    else -> item.kind == kind
}

/**
 * An event with an empty type also triggers a refresh.
 */
internal fun shouldRefreshConversationForLiveEvent(type: String): Boolean =
    type.isEmpty() || type in LIVE_REFRESH_EVENTS

/**
 * The attempt is clamped to 0..3, so delays are 2s, 4s, 8s and 16s, then capped at the maximum. A
 * negative maximum gives 0. For example, attempt 5 with a 10000 ms maximum gives 2000*8 = 16000,
 * capped to 10000.
 */
internal fun reconnectDelayMillis(attempt: Int, maxDelayMillis: Long): Long =
    (2_000L * (1L shl attempt.coerceIn(0, 3))).coerceAtMost(maxDelayMillis.coerceAtLeast(0L))

/**
 * Ids of zero or less are never requested, and neither is the id already loading, even with force.
 * Force only bypasses the loaded and failed sets.
 */
internal fun shouldRequestStoreDetail(
    storeId: Int,
    loadedIds: Set<Int>,
    failedIds: Set<Int>,
    loadingStoreId: Int?,
    force: Boolean = false,
): Boolean = storeId > 0 &&
    loadingStoreId != storeId &&
    (force || (storeId !in loadedIds && storeId !in failedIds))

/**
 * Two products with equal lists share all fulfillment settings; the field order must stay fixed.
 */
internal fun storeFulfillmentSignature(product: PalStoreProduct): List<String> = listOf(
    product.fulfillmentType,
    product.fulfillmentDatePolicy,
    product.fulfillmentDateLabel,
    product.fulfillmentTimePolicy,
    product.fulfillmentTimeLabel,
    product.fulfillmentPlacePolicy,
    product.fulfillmentPlaceLabel,
)

/**
 * Setting the legacy required flag keeps a "hidden" field visible.
 */
internal fun storeFulfillmentFieldVisible(policy: String, legacyRequired: Boolean): Boolean =
    policy != "hidden" || legacyRequired

/**
 * The legacy flag applies only when the policy is blank; any other non-"required" policy overrides
 * it.
 */
internal fun storeFulfillmentFieldRequired(policy: String, legacyRequired: Boolean): Boolean =
    policy == "required" || (policy.isBlank() && legacyRequired)

internal fun validateStoreOrderDraft(
    product: PalStoreProduct,
    date: String,
    time: String,
    address: String,
): String? {
    // A date that fails to parse yields null, and null != false, so an unreadable date is rejected
    // just like a past one. Today's date passes.
    if (storeFulfillmentFieldRequired(product.fulfillmentDatePolicy, product.requiresDate) &&
        runCatching {
            LocalDate.parse(date.trim())
        }.getOrNull()?.isBefore(LocalDate.now()) != false
    ) return "Укажите: ${product.fulfillmentDateLabel}"
    if (storeFulfillmentFieldRequired(product.fulfillmentTimePolicy, product.requiresTime) &&
        runCatching { LocalTime.parse(time.trim()) }.isFailure
    ) return "Укажите: ${product.fulfillmentTimeLabel}"
    if (storeFulfillmentFieldRequired(product.fulfillmentPlacePolicy, product.requiresAddress) &&
        address.isBlank()
    ) return "Укажите: ${product.fulfillmentPlaceLabel}"
    return null
}

/**
 * Fallback order is the previous selection, then the first conversation in the destination, then
 * the first overall. This returns null only for an empty list.
 */
internal fun chooseConversationAfterRefresh(
    conversations: List<PalConversation>,
    latestSelectionId: String?,
    destination: RootDestination,
): PalConversation? = conversations.firstOrNull { it.id == latestSelectionId }
    ?: conversations.firstOrNull { it.belongsTo(destination) }
    ?: conversations.firstOrNull()
