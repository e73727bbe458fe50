/*
 * Converts the app's model objects into org.json JSONObject trees using extension functions named
 * toJson, with nested models written by calling the writer for the nested type. JSONObject.put
 * returns the same object, so most writers build their result as one chain. A chain is broken only
 * where a field is written conditionally or an array has to be filled by a loop first. The helper
 * jsonValue and the repeated "?: JSONObject.NULL" pattern write nulls as explicit JSON null so the
 * key stays present. A few fields are left out entirely to mean "unknown".
 */
package drabenor.windows.data

import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalCardTextOverlay
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalCustomEmoji
import drabenor.windows.model.PalDatingProfile
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageBackground
import drabenor.windows.model.PalMessageReaction
import drabenor.windows.model.PalMessageThreadSummary
import drabenor.windows.model.PalPoll
import drabenor.windows.model.PalProfileAvatar
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreCartLine
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.model.PalStory
import drabenor.windows.model.PalUser
import drabenor.windows.model.toJson

/**
 * org.json's put removes the key when given a Kotlin null, so mapping null to JSONObject.NULL
 * keeps the key with an explicit null value. Any non-null value passes through unchanged.
 */
private fun jsonValue(value: Any?): Any = value ?: JSONObject.NULL

/**
 * Written flat, one key per property, in declaration order. The message writer reuses this public
 * writer for each entry of its attachments array, and the story and media-item writers use it for
 * their attachment field.
 */
fun PalAttachment.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("mimeType", mimeType)
    .put("size", size)
    .put("sha256", sha256)
    .put("downloadUrl", downloadUrl)
    .put("previewUrl", previewUrl)
    .put("presentation", presentation)
    .put("spoiler", spoiler)
    .put("moderationStatus", moderationStatus)
    .put("available", available)
    .put("localPath", localPath)

/**
 * Only id and key go through jsonValue, so only those two keep their key when null.
 */
fun PalProfileAvatar.toJson(): JSONObject = JSONObject()
    .put("kind", kind)
    .put("id", jsonValue(id))
    .put("downloadUrl", downloadUrl)
    .put("key", jsonValue(key))
    .put("name", name)
    .put("mimeType", mimeType)
    .put("size", size)
    .put("createdAt", createdAt)

/**
 * Private, so it can only be called from this file. The message writer uses it for every entry of
 * customEmojis, where a null packId is written as JSON null.
 */
private fun PalCustomEmoji.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("mimeType", mimeType)
    .put("size", size)
    .put("downloadUrl", downloadUrl)
    .put("createdAt", createdAt)
    .put("shortcode", shortcode)
    .put("packId", jsonValue(packId))
    .put("packName", packName)

/**
 * Private writer with a flat layout and no nested objects.
 */
private fun PalMessageBackground.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("mimeType", mimeType)
    .put("size", size)
    .put("sha256", sha256)
    .put("downloadUrl", downloadUrl)
    .put("createdAt", createdAt)

/**
 * A reaction with no custom emoji still carries a "customEmoji" key whose value is JSON null.
 */
private fun PalMessageReaction.toJson(): JSONObject = JSONObject()
    .put("emoji", emoji)
    .put("count", count)
    .put("mine", mine)
    .put("customEmoji", customEmoji?.toJson() ?: JSONObject.NULL)

/**
 * Scalar fields are put first and the options array is attached last, so the returned object
 * always has an "options" key, even if it is an empty array.
 */
private fun PalPoll.toJson(): JSONObject {
    val value = JSONObject()
        .put("question", question)
        .put("totalVotes", totalVotes)
        .put("myOptionId", jsonValue(myOptionId))
        .put("closed", closed)
        .put("publicVoters", publicVoters)
        .put("audienceScope", audienceScope)
        .put("closedAt", jsonValue(closedAt))
        .put("canClose", canClose)
    val values = JSONArray()
    // Options keep their list order. Each one carries its own position value, which is copied
    // as-is and not recomputed from the index.
    options.forEach { option ->
        values.put(
            JSONObject()
                .put("id", option.id)
                .put("text", option.text)
                .put("voteCount", option.voteCount)
                .put("position", option.position)
        )
    }
    return value.put("options", values)
}

/**
 * Only the three topic fields are null-guarded. The counts and flags are written directly.
 */
private fun PalMessageThreadSummary.toJson(): JSONObject = JSONObject()
    .put("rootMessageId", rootMessageId)
    .put("sourceConversationId", sourceConversationId)
    .put("conversationId", conversationId)
    .put("kind", kind)
    .put("visibility", visibility)
    .put("status", status)
    .put("replyCount", replyCount)
    .put("unreadCount", unreadCount)
    .put("notificationMode", notificationMode)
    .put("canManage", canManage)
    .put("canReply", canReply)
    .put("createdAt", createdAt)
    .put("updatedAt", updatedAt)
    .put("viewerUpdatedAt", viewerUpdatedAt)
    .put("topicTitle", jsonValue(topicTitle))
    .put("topicIcon", jsonValue(topicIcon))
    .put("parentTopicId", jsonValue(parentTopicId))

/**
 * Builds one message object field by field. Nested optional objects (threadContext, replyTo,
 * sourceQuote, poll, threadSummary, textBackground, reactionPolicy) become JSON null when missing.
 * The attachments, entities, customEmojis and reactions arrays are always present, possibly empty.
 * The chain restarts at several points because some steps must run a loop or a conditional put
 * before writing continues.
 */
fun PalMessage.toJson(): JSONObject {
    val value = JSONObject()
        .put("id", id)
        .put("sequence", sequence)
        .put("conversationId", conversationId)
        .put("sender", sender.toJson())
        .put("text", text)
        .put("createdAt", createdAt)
        .put("scheduledAt", jsonValue(scheduledAt))
        .put("scheduledBlockReason", jsonValue(scheduledBlockReason))
    // Omitted when null instead of written as null, so a reader sees a missing key, not a null
    // value.
    senderSlowModeWaitSeconds?.let { value.put("senderSlowModeWaitSeconds", it) }
    // Restarts the put chain on value after the conditional step above.
    value.put("reactionPolicy", reactionPolicy?.json() ?: JSONObject.NULL)
        .put("published", published)
        .put("editedAt", jsonValue(editedAt))
        .put("mine", mine)
        .put("read", read)
    val attachmentsJson = JSONArray()
    // Attachments are serialized in list order with the public attachment writer.
    attachments.forEach { attachmentsJson.put(it.toJson()) }
    value.put("attachments", attachmentsJson)
    val entitiesJson = JSONArray()
    // Each entity's offset and length are copied unchanged. Only entity.value may become JSON
    // null.
    entities.forEach { entity ->
        entitiesJson.put(
            JSONObject()
                .put("type", entity.type)
                .put("offset", entity.offset)
                .put("length", entity.length)
                .put("value", jsonValue(entity.value))
        )
    }
    value.put("entities", entitiesJson)
    // Custom emojis go through the private emoji writer, so the message and reaction paths produce
    // the same shape.
    val emojisJson = JSONArray()
    customEmojis.forEach { emojisJson.put(it.toJson()) }
    value.put("customEmojis", emojisJson)
        .put("mediaLayout", mediaLayout)
    value.put("textBackground", textBackground?.toJson() ?: JSONObject.NULL)
        .put("threadPostId", jsonValue(threadPostId))
        .put("supplementToId", jsonValue(supplementToId))
    // The let block builds the nested context only when threadContext is non-null. Inside it,
    // storyId, storeId, productId and the trend targets become JSON null individually, and
    // mediaPreview and previewAuthor become JSON null when absent.
    value.put(
        "threadContext",
        threadContext?.let { thread ->
            JSONObject()
                .put("postId", thread.postId)
                .put("channelId", thread.channelId)
                .put("channelTitle", thread.channelTitle)
                .put("text", thread.text)
                .put("sourceKind", thread.sourceKind)
                .put("storyId", jsonValue(thread.storyId))
                .put("storeId", jsonValue(thread.storeId))
                .put("productId", jsonValue(thread.productId))
                .put("mediaId", jsonValue(thread.mediaId))
                .put("mediaKind", jsonValue(thread.mediaKind))
                .put("mediaPreview", thread.mediaPreview?.toJson() ?: JSONObject.NULL)
                .put("trendTargetKind", jsonValue(thread.trendTargetKind))
                .put("trendTargetId", jsonValue(thread.trendTargetId))
                .put("previewAuthor", thread.previewAuthor?.toJson() ?: JSONObject.NULL)
        } ?: JSONObject.NULL
    )
    value.put("commentCount", commentCount)
    value.put("threadSummary", threadSummary?.toJson() ?: JSONObject.NULL)
    // The reply preview carries its own nested sender object. A missing attachmentName becomes
    // JSON null.
    value.put(
        "replyTo",
        replyTo?.let { preview ->
            JSONObject()
                .put("id", preview.id)
                .put("sender", preview.sender.toJson())
                .put("text", preview.text)
                .put("attachmentName", jsonValue(preview.attachmentName))
        } ?: JSONObject.NULL
    )
    // The quote is flattened to sender id, handle and name instead of a nested user object. A null
    // senderHandle and a null storyId become JSON null.
    value.put(
        "sourceQuote",
        sourceQuote?.let { quote ->
            JSONObject()
                .put("messageId", quote.messageId)
                .put("conversationId", quote.conversationId)
                .put("conversationTitle", quote.conversationTitle)
                .put("senderId", quote.senderId)
                .put("senderHandle", jsonValue(quote.senderHandle))
                .put("senderName", quote.senderName)
                .put("text", quote.text)
                .put("createdAt", quote.createdAt)
                .put("canOpen", quote.canOpen)
                .put("storyId", jsonValue(quote.storyId))
        } ?: JSONObject.NULL
    )
    // A message without a poll gets "poll": null, not a missing key.
    value.put("poll", poll?.toJson() ?: JSONObject.NULL)
    val reactionsJson = JSONArray()
    reactions.forEach { reactionsJson.put(it.toJson()) }
    // Reactions use the private reaction writer in list order. The chain continues with pinned and
    // the local delivery fields.
    value.put("reactions", reactionsJson)
        .put("pinned", pinned)
        .put("localClientId", jsonValue(localClientId))
        .put("localDeliveryState", localDeliveryState)
        .put("expiresAt", jsonValue(expiresAt))
    // Null is written as JSON null, while an empty collection becomes []. This keeps "no mention
    // data" apart from "no mentions".
    value.put("mentionedUserIds", mentionedUserIds?.let { JSONArray(it.toList()) } ?: JSONObject.NULL)
    return value
}

/**
 * Writes the user flat, with avatar, profileLinks and dating nested as objects. adminPermissions
 * is copied into a list before it is wrapped in a JSONArray, and only accountTierExpiresAt is
 * null-guarded.
 */
fun PalUser.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("handle", handle)
    .put("displayName", displayName)
    .put("gender", gender)
    .put("online", online)
    .put("accountTier", accountTier)
    .put("accountTierExpiresAt", jsonValue(accountTierExpiresAt))
    .put("avatar", avatar.toJson())
    .put("lastSeenAt", lastSeenAt)
    .put("bio", bio)
    .put("profileLinks", profileLinks.toJson())
    .put("showSubscriptions", showSubscriptions)
    .put("allowNonContactCalls", allowNonContactCalls)
    .put("allowContentCopy", allowContentCopy)
    .put("globalSearchVisible", globalSearchVisible)
    .put("externalMentions", externalMentions)
    .put("role", role)
    .put("adminPermissions", JSONArray(adminPermissions.toList()))
    .put("adminAnonymous", adminAnonymous)
    .put("networkRouteWarning", networkRouteWarning)
    .put("phoneVerified", phoneVerified)
    .put("emailVerified", emailVerified)
    .put("birthDate", birthDate)
    .put("dating", dating.toJson())

/**
 * interests and goals are handed straight to the JSONArray constructor. The age and both age
 * bounds become JSON null when unset.
 */
private fun PalDatingProfile.toJson(): JSONObject = JSONObject()
    .put("enabled", enabled)
    .put("consentVersion", consentVersion)
    .put("age", jsonValue(age))
    .put("city", city)
    .put("about", about)
    .put("interests", JSONArray(interests))
    .put("goals", JSONArray(goals))
    .put("lookingForGender", lookingForGender)
    .put("lookingForMinAge", jsonValue(lookingForMinAge))
    .put("lookingForMaxAge", jsonValue(lookingForMaxAge))
    .put("lookingForText", lookingForText)

/**
 * Conversation fields use three states. Some are always written, some become JSON null, and some
 * are left out when unknown: topicsEnabled, memberSendPermissions, memberActions, canPinOwn,
 * addressedUnread, messageCount and the pinned-message pair. A reader can therefore tell "not
 * known" apart from "known to be empty or false".
 */
fun PalConversation.toJson(): JSONObject {
    val value = JSONObject()
        .put("id", id)
        .put("kind", kind)
        .put("title", title)
        .put("description", description)
    // A missing avatar is written as JSON null, and the chain then continues with the handle and
    // linked-chat fields.
    value.put("avatar", avatar?.toJson() ?: JSONObject.NULL)
        .put("miniMeEnabled", miniMeEnabled)
        .put("publicHandle", jsonValue(publicHandle))
        .put("accessMode", accessMode)
        .put("joinPolicy", joinPolicy)
        .put("linkedChatId", jsonValue(linkedChatId))
        .put("linkedChatTitle", jsonValue(linkedChatTitle))
        .put("linkedChatHandle", jsonValue(linkedChatHandle))
        .put("linkedChannelId", jsonValue(linkedChannelId))
        .put("linkedChannelTitle", jsonValue(linkedChannelTitle))
        .put("linkedChannelHandle", jsonValue(linkedChannelHandle))
    val links = JSONArray()
    // Description links keep their order. offset and length are copied unchanged, and only
    // targetHandle may be null.
    descriptionLinks.forEach { link ->
        links.put(
            JSONObject()
                .put("offset", link.offset)
                .put("length", link.length)
                .put("action", link.action)
                .put("targetHandle", jsonValue(link.targetHandle))
        )
    }
    value.put("descriptionLinks", links)
        .put("commentsEnabled", commentsEnabled)
    // A missing otherUser becomes JSON null. Members are then written in list order, followed by
    // memberCount and role.
    value.put("otherUser", otherUser?.toJson() ?: JSONObject.NULL)
    val membersJson = JSONArray()
    members.forEach { membersJson.put(it.toJson()) }
    value.put("members", membersJson)
        .put("memberCount", memberCount)
        .put("role", role)
        .put("adminPermissions", JSONArray(adminPermissions.toList()))
    // Each of these four optional fields is written only when non-null, so a missing key means the
    // value was not set.
    topicsEnabled?.let { value.put("topicsEnabled", it) }
    memberSendPermissions?.let { value.put("memberSendPermissions", JSONArray(it.toList())) }
    memberActions?.let { value.put("memberActions", JSONArray(it.toList())) }
    canPinOwn?.let { value.put("canPinOwn", it) }
    // slowModeSeconds is always written. The deadline below is a separate, derived value.
    value.put("slowModeSeconds", slowModeSeconds)
    // Remaining slow-mode wait, clamped to one hour, stored as a wall-clock deadline.
    val cachedSlowModeDeadlineMs =
        (slowModeDeadlineMs - System.nanoTime() / 1_000_000L).coerceIn(0L, 3_600_000L)
    // The deadline is subtracted from nanoTime in milliseconds, so it is taken to be on that
    // monotonic clock. For example, a deadline of 5_010_000 with a clock of 5_000_000 gives 10_000
    // ms, stored as currentTimeMillis() + 10_000. A deadline already passed is clamped to 0, and 0
    // is stored as-is to mean "no wait". A remaining wait of 5_000_000 ms is clamped to 3_600_000.
    value.put(
        "cachedSlowModeDeadlineAt",
        if (cachedSlowModeDeadlineMs == 0L) 0L else System.currentTimeMillis() + cachedSlowModeDeadlineMs
    )
    // A null reaction policy becomes explicit JSON null. The chain then restarts with the
    // permission and state flags.
    value.put("reactionPolicy", reactionPolicy?.json() ?: JSONObject.NULL)
    value.put("adminAnonymous", adminAnonymous)
        .put("canManage", canManage)
        .put("canPost", canPost)
        .put("pendingProposalCount", pendingProposalCount)
        .put("favorite", favorite)
        .put("pinned", pinned)
        .put("archived", archived)
        .put("muted", muted)
        .put("blocked", blocked)
        .put("blockedByMe", blockedByMe)
        .put("blockedByPeer", blockedByPeer)
        .put("unread", unread)
    // UNKNOWN is cached as absent.
    if (addressedUnreadKnown) {
        value.put("addressedUnread", addressedUnread)
    }
    // lastReadSequence and lastMessage are always present, as JSON null when missing.
    value.put("lastReadSequence", jsonValue(lastReadSequence))
    value.put("lastMessage", lastMessage?.toJson() ?: JSONObject.NULL)
    // UNKNOWN stays absent. A known 0 remains explicit.
    if (messageCountKnown) {
        value.put("messageCount", messageCount)
    }
    // Pinned-message fields are written only when that state is known;
    // a null pin is written as explicit "no pin".
    if (pinnedMessageStateKnown) {
        value.put("pinnedMessageCount", pinnedMessageCount)
        // Inside the known branch, a null pinnedMessage is still written under its key, unlike the
        // unknown branch, which writes neither key.
        value.put("pinnedMessage", pinnedMessage?.toJson() ?: JSONObject.NULL)
    }
    // updatedAt and autoDeletePeriod close every conversation object whatever the known flags are.
    value.put("updatedAt", updatedAt)
        .put("autoDeletePeriod", autoDeletePeriod)
    return value
}

/**
 * The story is written with a nested owner and attachment. The same caption value goes under both
 * "caption" and "captionText", and the overlays are appended last through toStoryOverlayJson.
 */
fun PalStory.toJson(): JSONObject {
    val value = JSONObject()
        .put("id", id)
        .put("owner", owner.toJson())
        .put("caption", caption)
        .put("captionText", caption)
        .put("attachment", attachment.toJson())
        .put("createdAt", createdAt)
        .put("expiresAt", expiresAt)
        .put("viewed", viewed)
        .put("mine", mine)
        .put("viewCount", viewCount)
        .put("vip", vip)
    val overlaysJson = JSONArray()
    // Overlays keep list order. Each one has the same seven keys that the product writer uses for
    // its overlays.
    textOverlays.forEach { overlaysJson.put(it.toStoryOverlayJson()) }
    value.put("textOverlays", overlaysJson)
    return value
}

/**
 * A public overlay writer with the keys id, text, x, y, color, fontFamily and scale, with no null
 * handling.
 */
fun PalCardTextOverlay.toStoryOverlayJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("text", text)
    .put("x", x)
    .put("y", y)
    .put("color", color)
    .put("fontFamily", fontFamily)
    .put("scale", scale)

/**
 * Writes a product's scalar fields first. It then appends four arrays in order: assets, each with
 * its own nested textOverlays, then addOns, priceRules and the product-level textOverlays.
 * originalPrice and coverMediaId are the only top-level fields that become JSON null.
 */
fun PalStoreProduct.toJson(): JSONObject {
    val value = JSONObject()
        .put("id", id)
        .put("itemId", itemId)
        .put("kind", kind)
        .put("category", category)
        .put("name", name)
        .put("sku", sku)
        .put("shortDescription", shortDescription)
        .put("fullDescription", fullDescription)
        .put("price", price)
        .put("originalPrice", jsonValue(originalPrice))
        .put("isPinned", isPinned)
        .put("goldFrame", goldFrame)
        .put("currency", currency)
        .put("minQuantity", minQuantity)
        .put("unit", unit)
        .put("imageUrl", imageUrl)
        .put("coverMediaId", jsonValue(coverMediaId))
        .put("coverMediaKind", coverMediaKind)
        .put("coverMediaUrl", coverMediaUrl)
        .put("coverMediaTileUrl", coverMediaTileUrl)
        .put("coverMediaDetailUrl", coverMediaDetailUrl)
        .put("coverMediaZoomUrl", coverMediaZoomUrl)
        .put("reservable", reservable)
        .put("trackInventory", trackInventory)
        .put("stockAvailable", stockAvailable)
        .put("inStock", inStock)
        .put("requiresDate", requiresDate)
        .put("requiresTime", requiresTime)
        .put("requiresAddress", requiresAddress)
        .put("fulfillmentType", fulfillmentType)
        .put("fulfillmentTypeLabel", fulfillmentTypeLabel)
        .put("orderActionLabel", orderActionLabel)
        .put("fulfillmentDatePolicy", fulfillmentDatePolicy)
        .put("fulfillmentDateLabel", fulfillmentDateLabel)
        .put("fulfillmentTimePolicy", fulfillmentTimePolicy)
        .put("fulfillmentTimeLabel", fulfillmentTimeLabel)
        .put("fulfillmentPlacePolicy", fulfillmentPlacePolicy)
        .put("fulfillmentPlaceLabel", fulfillmentPlaceLabel)
        .put("fulfillmentPlaceHint", fulfillmentPlaceHint)
        .put("fulfillmentTerms", fulfillmentTerms)
        .put("commentCount", commentCount)
        .put("unreadCommentCount", unreadCommentCount)
    val assetsJson = JSONArray()
    // Each asset becomes one object, and its textOverlays array is built inline by the apply block
    // below.
    assets.forEach { item ->
        assetsJson.put(
            JSONObject()
                .put("id", item.id)
                .put("kind", item.kind)
                .put("url", item.url)
                .put("title", item.title)
                .put("description", item.description)
                .put("isStarting", item.isStarting)
                .put("thumbnailUrl", item.thumbnailUrl)
                .put("detailUrl", item.detailUrl)
                .put("zoomUrl", item.zoomUrl)
                .put("originalUrl", item.originalUrl)
                .put(
                    "textOverlays",
                    JSONArray().apply {
                        // Inside apply, put adds to the new JSONArray, not to the asset object. An
                        // asset with no overlays gets an empty array.
                        item.textOverlays.forEach { overlay ->
                            put(
                                JSONObject()
                                    .put("id", overlay.id)
                                    .put("text", overlay.text)
                                    .put("x", overlay.x)
                                    .put("y", overlay.y)
                                    .put("color", overlay.color)
                                    .put("fontFamily", overlay.fontFamily)
                                    .put("scale", overlay.scale)
                            )
                        }
                    }
                )
        )
    }
    value.put("assets", assetsJson)
    val addOnsJson = JSONArray()
    // Add-ons are written in list order with no null guards.
    addOns.forEach { item ->
        addOnsJson.put(
            JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("type", item.type)
                .put("role", item.role)
                .put("quantity", item.quantity)
                .put("unit", item.unit)
                .put("price", item.price)
                .put("required", item.required)
        )
    }
    value.put("addOns", addOnsJson)
    val priceRulesJson = JSONArray()
    // The four numeric rule fields become JSON null individually. For example, a rule with only
    // discountPercent set has null minQuantity, discountAmount and fixedPrice.
    priceRules.forEach { item ->
        priceRulesJson.put(
            JSONObject()
                .put("id", item.id)
                .put("type", item.type)
                .put("label", item.label)
                .put("minQuantity", jsonValue(item.minQuantity))
                .put("discountPercent", jsonValue(item.discountPercent))
                .put("discountAmount", jsonValue(item.discountAmount))
                .put("fixedPrice", jsonValue(item.fixedPrice))
                .put("activeFrom", item.activeFrom)
                .put("activeTo", item.activeTo)
                .put("active", item.active)
        )
    }
    value.put("priceRules", priceRulesJson)
    val textOverlaysJson = JSONArray()
    // Uses the same overlay keys as the story writer, built inline here.
    textOverlays.forEach { item ->
        textOverlaysJson.put(
            JSONObject()
                .put("id", item.id)
                .put("text", item.text)
                .put("x", item.x)
                .put("y", item.y)
                .put("color", item.color)
                .put("fontFamily", item.fontFamily)
                .put("scale", item.scale)
        )
    }
    value.put("textOverlays", textOverlaysJson)
    return value
}

/**
 * The store object nests its products array and a seller payload. A missing seller becomes JSON
 * null, while the linked-chat fields are written without null guards.
 */
fun PalStore.toJson(): JSONObject {
    val value = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("description", description)
        .put("logoUrl", logoUrl)
        .put("coverImageUrl", coverImageUrl)
        .put("brandColor", brandColor)
        .put("backgroundColor", backgroundColor)
        .put("productCount", productCount)
        .put("isOwner", isOwner)
        .put("isAdmin", isAdmin)
        .put("canEditProductCards", canEditProductCards)
        .put("slug", slug)
        .put("categories", JSONArray(categories))
    val productsJson = JSONArray()
    // Products are written in list order, each one as a full nested object.
    products.forEach { productsJson.put(it.toJson()) }
    value.put("products", productsJson)
        .put("linkedChatId", linkedChatId)
        .put("linkedChatTitle", linkedChatTitle)
        .put("linkedChatHandle", linkedChatHandle)
        .put("linkedChannelId", linkedChannelId)
        .put("linkedChannelTitle", linkedChannelTitle)
        .put("linkedChannelHandle", linkedChannelHandle)
        .put("seller", seller?.cachePayload() ?: JSONObject.NULL)
        .put("phone", phone)
        .put("websiteUrl", websiteUrl)
        .put("allowContentCopy", allowContentCopy)
    return value
}

/**
 * The whole product is embedded in each cart line, and componentIds is copied into a list before
 * it is wrapped in an array.
 */
fun PalStoreCartLine.toJson(): JSONObject = JSONObject()
    .put("storeId", storeId)
    .put("product", product.toJson())
    .put("quantity", quantity)
    .put("componentIds", JSONArray(componentIds.toList()))

/**
 * Order fields are flat except "fulfillment". That nested object takes the four fulfillment labels
 * under snake_case keys, unlike the camelCase keys used elsewhere.
 */
fun PalStoreOrder.toJson(): JSONObject {
    val value = JSONObject()
        .put("id", id)
        .put("storeId", storeId)
        .put("storeName", storeName)
        .put("number", number)
        .put("status", status)
        .put("statusLabel", statusLabel)
        .put("total", total)
        .put("currency", currency)
        .put("deliveryDate", deliveryDate)
        .put("deliveryTime", deliveryTime)
        .put("deliveryAddress", deliveryAddress)
        .put(
            "fulfillment",
            JSONObject()
                .put("type_label", fulfillmentTypeLabel)
                .put("date_label", fulfillmentDateLabel)
                .put("time_label", fulfillmentTimeLabel)
                .put("place_label", fulfillmentPlaceLabel)
        )
        .put("comment", comment)
    val linesJson = JSONArray()
    // Order lines keep their order. unitPrice and amount are copied as given and are not derived
    // from quantity.
    lines.forEach { item ->
        linesJson.put(
            JSONObject()
                .put("title", item.title)
                .put("quantity", item.quantity)
                .put("unit", item.unit)
                .put("unitPrice", item.unitPrice)
                .put("amount", item.amount)
        )
    }
    value.put("lines", linesJson)
        .put("createdAt", createdAt)
        .put("paymentNumber", paymentNumber)
        .put("paymentMethod", paymentMethod)
        .put("paymentStatus", paymentStatus)
        .put("canPayWithWallet", canPayWithWallet)
        .put("canPayWithYooKassa", canPayWithYooKassa)
    return value
}

/**
 * The owner is reduced to an object holding only its id. Avatar and cover become JSON null when
 * missing, and links are appended last.
 */
fun PalBlog.toJson(): JSONObject {
    val value = JSONObject()
        .put("id", id)
    // A blank ownerId, such as "" or "   ", fails takeIf, so the owner is written as JSON null.
    // Any other id becomes {"id": ownerId}.
    value.put("owner", ownerId.takeIf { it.isNotBlank() }?.let { JSONObject().put("id", it) } ?: JSONObject.NULL)
    value.put("title", title)
        .put("handle", handle)
        .put("description", description)
        .put("categories", JSONArray(categories))
        .put("accentHex", accentHex)
        .put("subscriberCount", subscriberCount)
        .put("publishedCount", publishedCount)
        .put("subscribed", subscribed)
        .put("mine", mine)
        .put("isSquad", isSquad)
        .put("member", member)
    value.put("avatar", avatar?.toJson() ?: JSONObject.NULL)
    value.put("cover", cover?.toJson() ?: JSONObject.NULL)
        .put("discussionConversationId", jsonValue(discussionConversationId))
        .put("phone", phone)
        .put("websiteUrl", websiteUrl)
        .put("inheritTheme", inheritTheme)
    val linksJson = JSONArray()
    // Links keep list order, and only conversationId may become JSON null.
    links.forEach { link ->
        linksJson.put(
            JSONObject()
                .put("kind", link.kind)
                .put("conversationId", jsonValue(link.conversationId))
                .put("url", link.url)
                .put("title", link.title)
                .put("handle", link.handle)
        )
    }
    value.put("links", linksJson)
    return value
}

/**
 * Writes a media item with a nested attachment and an optional thumbnail, which becomes JSON null
 * when missing. The linkedChatId and discussionRootId keys are always present.
 */
fun PalMediaItem.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("ownerId", ownerId)
    .put("kind", kind)
    .put("title", title)
    .put("artist", artist)
    .put("durationSeconds", durationSeconds)
    .put("visibility", visibility)
    .put("spoiler", spoiler)
    .put("favorite", favorite)
    .put("rightsConfirmed", rightsConfirmed)
    .put("createdAt", createdAt)
    .put("updatedAt", updatedAt)
    .put("attachment", attachment.toJson())
    .put("thumbnail", thumbnail?.toJson() ?: JSONObject.NULL)
    .put("linkedChatId", jsonValue(linkedChatId))
    .put("discussionRootId", jsonValue(discussionRootId))
    .put("commentCount", commentCount)
    .put("unreadCommentCount", unreadCommentCount)

/**
 * Each item is written in order with its own writer. The paging fields hasMore and nextOffset are
 * copied unchanged, so an empty page still yields "items": [].
 */
fun PalMediaPage.toJson(): JSONObject {
    val itemsJson = JSONArray()
    items.forEach { itemsJson.put(it.toJson()) }
    return JSONObject()
        .put("items", itemsJson)
        .put("hasMore", hasMore)
        .put("nextOffset", nextOffset)
}
