/*
 * Turns org.json objects into the app's Pal model objects for users, sessions, messages,
 * conversations, stories, stores, orders, blogs and media pages. Most fields are read with the
 * lenient opt accessors, so a missing key becomes an empty string, zero, false or a fixed default.
 * A few reads use get accessors instead and throw JSONException when a required key or array
 * element is not an object. The parsers nest: messages pull in users, attachments, custom emoji,
 * polls and thread summaries; conversations reuse parseMessage for their last and pinned message;
 * store products are built from assets, add-ons, price rules and card overlays. The only shared
 * state is the read-only extension-to-MIME table, and parseConversation also reads the wall clock
 * and the monotonic clock.
 */
package drabenor.windows.data

import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalAdCreative
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalBlogProfileLink
import drabenor.windows.model.PalCardTextOverlay
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationDescriptionLink
import drabenor.windows.model.PalCustomEmoji
import drabenor.windows.model.PalDatingProfile
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageBackground
import drabenor.windows.model.PalMessageReaction
import drabenor.windows.model.PalMessageThreadSummary
import drabenor.windows.model.PalOpenedMessageThread
import drabenor.windows.model.PalPoll
import drabenor.windows.model.PalPollOption
import drabenor.windows.model.PalProfileAvatar
import drabenor.windows.model.PalReplyPreview
import drabenor.windows.model.PalSellerProfile
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalSourceQuote
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreAddOn
import drabenor.windows.model.PalStoreAsset
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalStoreOrderLine
import drabenor.windows.model.PalStorePriceRule
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.model.PalStory
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.PalThreadContext
import drabenor.windows.model.PalUser
import drabenor.windows.model.canViewAdminOnlyMembershipEvents
import drabenor.windows.model.isAdminOnlyMembershipEvent
import drabenor.windows.model.isExpired
import drabenor.windows.model.parseProfileLinks
import drabenor.windows.model.parseReactionPolicy
import drabenor.windows.model.permissionKeys
import drabenor.windows.model.storyCaptionText

/**
 * Returns null when the key is absent or holds JSON null, and also when the text is blank or is
 * the literal "null". So "", "   " and "null" all become null, while " x " is returned unchanged.
 * Callers use this for optional identifiers and timestamps, where an empty string would otherwise
 * look like a real value.
 */
fun JSONObject.nullableString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name).takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Gives null only for an absent or JSON-null key. A present value that cannot be read as a number
 * comes back from optDouble as NaN, not null, so callers must allow for NaN.
 */
fun JSONObject.nullableDouble(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name) else null

/**
 * Trims each element and drops the ones that end up empty. For example ["  a ", "", " ", "b"]
 * becomes ["a", "b"]. Order and duplicates are kept; callers that need uniqueness call toSet
 * themselves.
 */
fun JSONArray.strings(): List<String> = buildList {
    for (index in 0 until length()) optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
}

fun parseUser(json: JSONObject): PalUser = PalUser(
    id = json.optString("id"),
    handle = json.optString("handle").removePrefix("@"),
    displayName = json.optString("displayName", "Пользователь ПалКонт"),
    gender = json.optString("gender", "unspecified"),
    online = json.optBoolean("online"),
    accountTier = json.optString("accountTier", "free"),
    avatar = json.optJSONObject("avatar")?.let {
        // id and key go through nullableString, so a blank value becomes null; the other avatar
        // strings stay as empty strings when missing.
        PalProfileAvatar(
            kind = it.optString("kind", "default"),
            id = it.nullableString("id"),
            downloadUrl = it.optString("downloadUrl"),
            key = it.nullableString("key"),
            name = it.optString("name"),
            mimeType = it.optString("mimeType", "image/*"),
            size = it.optLong("size"),
            createdAt = it.optString("createdAt")
        )
    } ?: PalProfileAvatar(),
    lastSeenAt = json.optString("lastSeenAt"),
    bio = json.optString("bio"),
    allowNonContactCalls = json.optBoolean("allowNonContactCalls"),
    allowContentCopy = json.optBoolean("allowContentCopy", true),
    globalSearchVisible = json.optBoolean("globalSearchVisible", true),
    externalMentions = json.optString("externalMentions", "everyone"),
    role = json.optString("role", "member"),
    adminPermissions = (json.optJSONArray("adminPermissions") ?: JSONArray()).strings().toSet(),
    birthDate = json.nullableString("birthDate").orEmpty(),
    dating = json.optJSONObject("dating")?.let {
        // optInt returns 0 for a missing age, so the ">= 18" check turns a missing age, 0 or 17
        // into null and keeps 18 and above. The same applies to both looking-for age bounds.
        PalDatingProfile(
            enabled = it.optBoolean("enabled"),
            consentVersion = it.optString("consentVersion"),
            age = it.optInt("age").takeIf { value -> value >= 18 },
            city = it.optString("city"),
            about = it.optString("about"),
            interests = (it.optJSONArray("interests") ?: JSONArray()).strings(),
            goals = (it.optJSONArray("goals") ?: JSONArray()).strings(),
            lookingForGender = it.optString("lookingForGender", "any"),
            lookingForMinAge = it.optInt("lookingForMinAge").takeIf { value -> value >= 18 },
            lookingForMaxAge = it.optInt("lookingForMaxAge").takeIf { value -> value >= 18 },
            lookingForText = it.optString("lookingForText")
        )
    } ?: PalDatingProfile(),
    phoneVerified = json.optBoolean("phoneVerified"),
    emailVerified = json.optBoolean("emailVerified"),
    adminAnonymous = json.optBoolean("adminAnonymous"),
    networkRouteWarning = json.optBoolean("networkRouteWarning"),
    accountTierExpiresAt = json.nullableString("accountTierExpiresAt"),
    profileLinks = parseProfileLinks(json.optJSONObject("profileLinks")),
    showSubscriptions = json.optBoolean("showSubscriptions", false)
)

/**
 * Unlike the other parsers, this uses getString and getJSONObject, so a response without "token"
 * or "user" throws JSONException instead of producing a session with an empty token.
 */
fun parseSession(json: JSONObject): PalSession = PalSession(
    token = json.getString("token"),
    user = parseUser(json.getJSONObject("user"))
)

/**
 * The stored MIME type is not simply the server's value. canonicalMediaMime prefers a type derived
 * from the file name's extension; for example, name "clip.MOV" with mimeType
 * "application/octet-stream" yields "video/quicktime". When "name" is missing, the default name
 * has no dot, so the reported type is used. Availability defaults to true and moderation status to
 * "approved".
 */
fun parseAttachment(json: JSONObject): PalAttachment = PalAttachment(
    id = json.optString("id"),
    name = json.optString("name", "Файл"),
    mimeType = canonicalMediaMime(json.optString("name", "Файл"), json.optString("mimeType", "application/octet-stream")),
    size = json.optLong("size"),
    sha256 = json.optString("sha256"),
    downloadUrl = json.optString("downloadUrl"),
    previewUrl = json.optString("previewUrl"),
    presentation = json.optString("presentation", "standard"),
    spoiler = json.optBoolean("spoiler")
    ,
    moderationStatus = json.optString("moderationStatus", "approved"),
    available = json.optBoolean("available", true),
    localPath = json.optString("localPath")
)

/**
 * Lookup keys are lowercase extensions without the dot. Both "oga" and "ogg" map to the same audio
 * type. Extensions not listed here leave the decision to the reported MIME type.
 */
private val mediaMimeByExtension = mapOf(
    "mp3" to "audio/mpeg",
    "m4a" to "audio/mp4",
    "aac" to "audio/aac",
    "flac" to "audio/flac",
    "wav" to "audio/wav",
    "oga" to "audio/ogg",
    "ogg" to "audio/ogg",
    "opus" to "audio/opus",
    "wma" to "audio/x-ms-wma",

    "mp4" to "video/mp4",
    "m4v" to "video/x-m4v",
    "mov" to "video/quicktime",
    "webm" to "video/webm",
    "mkv" to "video/x-matroska",
    "avi" to "video/x-msvideo",

    "apk" to "application/vnd.android.package-archive",
    "aab" to "application/vnd.android.app-bundle",
    "ipa" to "application/x-itunes-ipa"
)

/**
 * The extension is the text after the last dot, lowercased; with no dot, substringAfterLast
 * returns "", which is not a key. For example, "song.tar.MP3" gives "mp3" and then "audio/mpeg".
 * "README" with reported " Text/Plain " gives "text/plain", and a blank reported type gives
 * "application/octet-stream". A name ending in "." also falls through to the reported type.
 */
fun canonicalMediaMime(fileName: String, reportedMime: String): String =
    fileName.substringAfterLast('.', "").lowercase()
        .let { extension -> mediaMimeByExtension[extension] }
        ?: reportedMime.trim().lowercase().ifBlank { "application/octet-stream" }

/**
 * media stays null when the creative has no media object; every text field falls back to an empty
 * string.
 */
fun parseAdCreative(json: JSONObject): PalAdCreative = PalAdCreative(
    id = json.optString("id"),
    campaignId = json.optString("campaignId"),
    title = json.optString("title"),
    description = json.optString("description"),
    media = json.optJSONObject("media")?.let(::parseAttachment),
    ctaLabel = json.optString("ctaLabel"),
    ctaUrl = json.optString("ctaUrl"),
    advertiser = json.optString("advertiser"),
    legalDisclaimer = json.optString("legalDisclaimer"),
    erid = json.optString("erid")
)

/**
 * Only packId is nullable (blank becomes null); the other strings default to "" and the MIME type
 * to a generic image type.
 */
fun parseCustomEmoji(json: JSONObject): PalCustomEmoji = PalCustomEmoji(
    id = json.optString("id"),
    name = json.optString("name"),
    mimeType = json.optString("mimeType", "image/*"),
    size = json.optLong("size"),
    downloadUrl = json.optString("downloadUrl"),
    createdAt = json.optString("createdAt"),
    shortcode = json.optString("shortcode"),
    packId = json.nullableString("packId"),
    packName = json.optString("packName")
)

/**
 * offset and length are copied as given, so an entity missing both reads as a zero-length entity
 * at offset 0; value is null when blank.
 */
fun parseTextEntity(json: JSONObject): PalTextEntity = PalTextEntity(
    type = json.optString("type"),
    offset = json.optInt("offset"),
    length = json.optInt("length"),
    value = json.nullableString("value")
)

/**
 * Every field is optional; a missing MIME type falls back to a generic image type, and a missing
 * size to 0.
 */
fun parseMessageBackground(json: JSONObject): PalMessageBackground = PalMessageBackground(
    id = json.optString("id"),
    name = json.optString("name"),
    mimeType = json.optString("mimeType", "image/*"),
    size = json.optLong("size"),
    sha256 = json.optString("sha256"),
    downloadUrl = json.optString("downloadUrl"),
    createdAt = json.optString("createdAt")
)

/**
 * Negative counts are clamped to 0 (for example, replyCount -3 becomes 0). canReply defaults to
 * true while canManage defaults to false. The topic fields are null rather than blank when absent.
 */
fun parseMessageThreadSummary(json: JSONObject): PalMessageThreadSummary =
    PalMessageThreadSummary(
        rootMessageId = json.optString("rootMessageId"),
        sourceConversationId = json.optString("sourceConversationId"),
        conversationId = json.optString("conversationId"),
        kind = json.optString("kind", "message"),
        visibility = json.optString("visibility", "isolated"),
        status = json.optString("status", "open"),
        replyCount = json.optInt("replyCount").coerceAtLeast(0),
        unreadCount = json.optInt("unreadCount").coerceAtLeast(0),
        notificationMode = json.optString("notificationMode", "mentions"),
        canManage = json.optBoolean("canManage"),
        canReply = json.optBoolean("canReply", true),
        createdAt = json.optString("createdAt"),
        updatedAt = json.optString("updatedAt"),
        viewerUpdatedAt = json.optString("viewerUpdatedAt"),
        topicTitle = json.nullableString("topicTitle"),
        topicIcon = json.nullableString("topicIcon"),
        parentTopicId = json.nullableString("parentTopicId")
    )

/**
 * Both "thread" and "rootMessage" are required; getJSONObject throws JSONException when either is
 * missing or is not an object.
 */
fun parseOpenedMessageThread(json: JSONObject): PalOpenedMessageThread =
    PalOpenedMessageThread(
        thread = parseMessageThreadSummary(json.getJSONObject("thread")),
        rootMessage = parseMessage(json.getJSONObject("rootMessage"))
    )

/**
 * Assembles one message from nested parsers. Missing arrays are replaced by empty ones, so an
 * object with only an id still parses. Attachments and poll options use getJSONObject and throw on
 * a non-object element. Reactions, entities and custom emoji skip such elements instead.
 */
fun parseMessage(json: JSONObject): PalMessage {
    // Substituting an empty JSONArray lets List(length) below build an empty list without a null
    // check.
    val attachments = json.optJSONArray("attachments") ?: JSONArray()
    val reactions = json.optJSONArray("reactions") ?: JSONArray()
    // The local client id prefers "clientId" and falls back to "localClientId". Delivery state
    // defaults to "sent" and published to true. mentionedUserIds stays null when the key is
    // absent, which is distinct from an empty set. In threadContext, storeId and productId are
    // null unless present and non-null.
    return PalMessage(
        id = json.optString("id"),
        sequence = json.optLong("sequence"),
        conversationId = json.optString("conversationId"),
        sender = json.optJSONObject("sender")?.let(::parseUser) ?: PalUser("", "", "Пользователь"),
        text = json.optString("text"),
        createdAt = json.optString("createdAt"),
        mine = json.optBoolean("mine"),
        read = json.optBoolean("read"),
        editedAt = json.nullableString("editedAt"),
        attachments = List(attachments.length()) { parseAttachment(attachments.getJSONObject(it)) },
        reactions = (0 until reactions.length()).mapNotNull { index ->
            reactions.optJSONObject(index)?.let {
                // Non-object entries in "reactions" give null from optJSONObject and are dropped
                // by mapNotNull. customEmoji is only set when the reaction carries one.
                PalMessageReaction(
                    emoji = it.optString("emoji"),
                    count = it.optInt("count"),
                    mine = it.optBoolean("mine"),
                    customEmoji = it.optJSONObject("customEmoji")?.let(::parseCustomEmoji)
                )
            }
        },
        poll = json.optJSONObject("poll")?.let { poll ->
            val options = poll.optJSONArray("options") ?: JSONArray()
            // A missing "options" array yields a poll with no options. myOptionId and closedAt are
            // null rather than blank.
            PalPoll(
                question = poll.optString("question"),
                totalVotes = poll.optInt("totalVotes"),
                myOptionId = poll.nullableString("myOptionId"),
                closed = poll.optBoolean("closed"),
                options = List(options.length()) { index ->
                    val option = options.getJSONObject(index)
                    // position falls back to the element's index, so the third option without a
                    // "position" key gets 2.
                    PalPollOption(
                        id = option.optString("id"),
                        text = option.optString("text"),
                        voteCount = option.optInt("voteCount"),
                        position = option.optInt("position", index)
                    )
                },
                publicVoters = poll.optBoolean("publicVoters"),
                audienceScope = poll.optString("audienceScope", "all"),
                closedAt = poll.nullableString("closedAt"),
                canClose = poll.optBoolean("canClose")
            )
        },
        replyTo = json.optJSONObject("replyTo")?.let {
            // A reply without a sender gets a placeholder user with empty id and handle, the same
            // fallback used for the message sender.
            PalReplyPreview(
                id = it.optString("id"),
                sender = it.optJSONObject("sender")?.let(::parseUser) ?: PalUser("", "", "Пользователь"),
                text = it.optString("text"),
                attachmentName = it.nullableString("attachmentName")
            )
        },
        sourceQuote = json.optJSONObject("sourceQuote")?.let {
            // A missing sender handle or story id is null; canOpen defaults to false.
            PalSourceQuote(
                messageId = it.optString("messageId"),
                conversationId = it.optString("conversationId"),
                conversationTitle = it.optString("conversationTitle"),
                senderName = it.optString("senderName"),
                text = it.optString("text"),
                createdAt = it.optString("createdAt"),
                canOpen = it.optBoolean("canOpen"),
                senderId = it.optString("senderId"),
                senderHandle = it.nullableString("senderHandle"),
                storyId = it.nullableString("storyId")
            )
        },
        pinned = json.optBoolean("pinned"),
        scheduledAt = json.nullableString("scheduledAt"),
        published = json.optBoolean("published", true),
        entities = json.optJSONArray("entities").takeIf { it != null }?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let(::parseTextEntity)
            }
        } ?: emptyList(),
        customEmojis = json.optJSONArray("customEmojis").takeIf { it != null }?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let(::parseCustomEmoji)
            }
        } ?: emptyList(),
        mediaLayout = json.optString("mediaLayout", "grid"),
        textBackground = json.optJSONObject("textBackground")?.let(::parseMessageBackground),
        threadPostId = json.nullableString("threadPostId"),
        threadContext = json.optJSONObject("threadContext")?.let { item ->
            PalThreadContext(
                postId = item.optString("postId"),
                channelId = item.optString("channelId"),
                channelTitle = item.optString("channelTitle"),
                text = item.optString("text"),
                sourceKind = item.optString("sourceKind", "publication"),
                storyId = item.nullableString("storyId"),
                storeId = if (item.has("storeId") && !item.isNull("storeId")) item.optInt("storeId") else null,
                productId = if (item.has("productId") && !item.isNull("productId")) item.optInt("productId") else null,
                mediaId = item.nullableString("mediaId"),
                mediaKind = item.nullableString("mediaKind"),
                mediaPreview = item.optJSONObject("mediaPreview")?.let(::parseAttachment),
                trendTargetKind = item.nullableString("trendTargetKind"),
                trendTargetId = item.nullableString("trendTargetId"),
                previewAuthor = item.optJSONObject("previewAuthor")?.let(::parseUser)
            )
        },
        commentCount = json.optInt("commentCount"),
        threadSummary = json.optJSONObject("threadSummary")?.let(::parseMessageThreadSummary),
        localClientId = json.nullableString("clientId") ?: json.nullableString("localClientId"),
        localDeliveryState = json.optString("localDeliveryState", "sent"),
        expiresAt = json.nullableString("expiresAt"),
        supplementToId = json.nullableString("supplementToId"),
        mentionedUserIds = json.optJSONArray("mentionedUserIds")?.let { array ->
            (0 until array.length()).map { index -> array.getString(index) }.toSet()
        },
        reactionPolicy = parseReactionPolicy(json.optJSONObject("reactionPolicy")),
        scheduledBlockReason = json.nullableString("scheduledBlockReason"),
        senderSlowModeWaitSeconds = if (json.has("senderSlowModeWaitSeconds")) {
            // The wait is clamped to 0..3600 seconds, so 5000 becomes 3600 and -5 becomes 0. A key
            // that is present but null or non-numeric gives optInt's 0, not null.
            json.optInt("senderSlowModeWaitSeconds").coerceIn(0, 3600)
        } else {
            // Only an absent key yields null, which callers can tell apart from a reported wait of
            // 0.
            null
        }
    )
}

/**
 * Builds a conversation and validates the embedded last and pinned messages against it. It also
 * turns slow-mode data into a deadline on the monotonic clock, so the result depends on when it is
 * called.
 */
fun parseConversation(json: JSONObject): PalConversation {
    // This id is captured first so the embedded messages below can be checked against it; a
    // message whose conversationId differs is discarded.
    val conversationId = json.optString("id")
    val members = json.optJSONArray("members") ?: JSONArray()
    // Members that are not objects are skipped. The resulting list size is the fallback for
    // memberCount when that key is missing.
    val memberList = (0 until members.length()).mapNotNull { index ->
        members.optJSONObject(index)?.let(::parseUser)
    }
    // The role is read once and used twice: as the conversation's role and to decide whether
    // admin-only membership events may be shown as the last or pinned message.
    val conversationRole = json.optString("role", "member")
    // Unread counters are clamped at 0. blockedByMe falls back to the plain "blocked" flag. The
    // *Known flags are true only for a present, non-null key; pinnedMessageStateKnown also needs a
    // "pinnedMessage" key, even if null. topicsEnabled, canPinOwn and the permission sets stay
    // null when absent, so they keep three states.
    return PalConversation(
        id = conversationId,
        kind = json.optString("kind", "direct"),
        title = json.optString("title", "Диалог"),
        description = json.optString("description"),
        avatar = json.optJSONObject("avatar")?.let(::parseAttachment),
        publicHandle = json.nullableString("publicHandle"),
        otherUser = json.optJSONObject("otherUser")?.let(::parseUser),
        memberCount = json.optInt("memberCount", memberList.size),
        unread = json.optInt("unread").coerceAtLeast(0),
        addressedUnread = json.optInt("addressedUnread").coerceAtLeast(0),
        favorite = json.optBoolean("favorite"),
        pinned = json.optBoolean("pinned"),
        muted = json.optBoolean("muted"),
        blocked = json.optBoolean("blocked"),
        canPost = json.optBoolean("canPost", true),
        lastMessage = json.optJSONObject("lastMessage")?.let(::parseMessage)
            ?.takeIf {
                // The last message is kept only if it belongs to this conversation, has not
                // expired, and is either a normal message or an admin-only membership event that
                // this role may see. Otherwise lastMessage becomes null.
                it.conversationId == conversationId &&
                    !isExpired(it) &&
                    (!isAdminOnlyMembershipEvent(it) ||
                        canViewAdminOnlyMembershipEvents(conversationRole))
            },
        updatedAt = json.optString("updatedAt"),
        archived = json.optBoolean("archived"),
        blockedByMe = json.optBoolean("blockedByMe", json.optBoolean("blocked")),
        blockedByPeer = json.optBoolean("blockedByPeer"),
        role = conversationRole,
        canManage = json.optBoolean("canManage"),
        adminPermissions = (json.optJSONArray("adminPermissions") ?: JSONArray()).strings().toSet(),
        members = memberList,
        accessMode = json.optString("accessMode", "public"),
        joinPolicy = json.optString("joinPolicy", "open"),
        linkedChatId = json.nullableString("linkedChatId"),
        linkedChatTitle = json.nullableString("linkedChatTitle"),
        linkedChatHandle = json.nullableString("linkedChatHandle"),
        linkedChannelId = json.nullableString("linkedChannelId"),
        linkedChannelTitle = json.nullableString("linkedChannelTitle"),
        linkedChannelHandle = json.nullableString("linkedChannelHandle"),
        commentsEnabled = json.optBoolean("commentsEnabled"),
        autoDeletePeriod = json.optString("autoDeletePeriod", "off")
            .takeIf {
                // Any value outside these five, such as "1_week", or a blank value is replaced by
                // "off".
                it in setOf("off", "24_hours", "1_month", "3_months", "6_months")
            } ?: "off",
        miniMeEnabled = json.optBoolean("miniMeEnabled"),
        descriptionLinks = json.optJSONArray("descriptionLinks").takeIf { it != null }?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.run {
                    // offset defaults to -1, so a link without an offset fails the filter below. A
                    // link also needs length > 0 and a non-blank action; for example, offset 0
                    // with length 0 is dropped.
                    PalConversationDescriptionLink(
                        offset = optInt("offset", -1),
                        length = optInt("length"),
                        action = optString("action"),
                        targetHandle = nullableString("targetHandle")
                    )
                }
            }.filter { it.offset >= 0 && it.length > 0 && it.action.isNotBlank() }
        } ?: emptyList(),
        adminAnonymous = json.optBoolean("adminAnonymous"),
        pendingProposalCount = json.optInt("pendingProposalCount"),
        lastReadSequence = json.takeIf { source -> source.has("lastReadSequence") && !source.isNull("lastReadSequence") }
            ?.optLong("lastReadSequence")
            ?.coerceAtLeast(0L),
        messageCount = json.optInt("messageCount").coerceAtLeast(0),
        pinnedMessageCount = json.optInt("pinnedMessageCount").coerceAtLeast(0),
        pinnedMessage = json.optJSONObject("pinnedMessage")
            ?.let(::parseMessage)
            ?.takeIf {
                // The pinned message goes through the same three checks as lastMessage; a rejected
                // one leaves pinnedMessage null even when pinnedMessageCount is positive.
                it.conversationId == conversationId &&
                    !isExpired(it) &&
                    (!isAdminOnlyMembershipEvent(it) ||
                        canViewAdminOnlyMembershipEvents(conversationRole))
            },
        messageCountKnown = json.has("messageCount") && !json.isNull("messageCount"),
        addressedUnreadKnown = json.has("addressedUnread") && !json.isNull("addressedUnread"),
        pinnedMessageStateKnown = json.has("pinnedMessageCount") && !json.isNull("pinnedMessageCount") &&
            json.has("pinnedMessage"),
        topicsEnabled = json.takeIf { source -> source.has("topicsEnabled") && !source.isNull("topicsEnabled") }
            ?.optBoolean("topicsEnabled"),
        memberSendPermissions = json.takeIf { source ->
            source.has("memberSendPermissions") && !source.isNull("memberSendPermissions")
        }?.let { source -> source.permissionKeys("memberSendPermissions") },
        memberActions = json.takeIf { source ->
            source.has("memberActions") && !source.isNull("memberActions")
        }?.let { source -> source.permissionKeys("memberActions") },
        canPinOwn = json.takeIf { source -> source.has("canPinOwn") && !source.isNull("canPinOwn") }
            ?.optBoolean("canPinOwn"),
        slowModeSeconds = json.optInt("slowModeSeconds").coerceIn(0, 3_600),
        // Remaining slow-mode wait turned into a deadline on the monotonic clock; 0 means no wait.
        slowModeDeadlineMs = (
            if (json.has("cachedSlowModeDeadlineAt")) {
                (json.optLong("cachedSlowModeDeadlineAt") - System.currentTimeMillis()).coerceIn(0L, 3_600_000L)
            } else {
                // Without a cached deadline, the server's remaining wait in seconds becomes
                // milliseconds; for example, 30 gives 30000 and 9999 is clamped to 3_600_000. The
                // cached deadline is a wall-clock timestamp, so its remaining time is computed
                // against currentTimeMillis, and a deadline already in the past clamps to 0. A
                // nonzero wait is then added to the current nanoTime in milliseconds.
                json.optInt("slowModeWaitSeconds").coerceIn(0, 3_600) * 1_000L
            }
            ).let { waitMillis -> if (waitMillis == 0L) 0L else System.nanoTime() / 1_000_000L + waitMillis },
        reactionPolicy = parseReactionPolicy(json.optJSONObject("reactionPolicy"))
    )
}

/**
 * The text overlays are parsed twice, once to compute the caption and once for textOverlays; both
 * passes use getJSONObject and throw on a non-object element. captionText is passed only when the
 * key exists, otherwise null. A missing owner or attachment gets a placeholder.
 */
fun parseStory(json: JSONObject): PalStory {
    // An absent overlay array becomes empty, so both overlay lists below come out empty.
    val overlays = json.optJSONArray("textOverlays") ?: JSONArray()
    return PalStory(
        id = json.optString("id"),
        owner = json.optJSONObject("owner")?.let(::parseUser) ?: PalUser("", "", "Пользователь"),
        caption = storyCaptionText(
            caption = json.optString("caption"),
            overlays = List(overlays.length()) { index -> parseCardTextOverlay(overlays.getJSONObject(index)) },
            independent = json.takeIf { it.has("captionText") }?.optString("captionText")
        ),
        attachment = json.optJSONObject("attachment")?.let(::parseAttachment)
            ?: PalAttachment("", "История", "image/*"),
        viewed = json.optBoolean("viewed"),
        mine = json.optBoolean("mine"),
        vip = json.optBoolean("vip"),
        createdAt = json.optString("createdAt"),
        expiresAt = json.optString("expiresAt"),
        viewCount = json.optInt("viewCount"),
        textOverlays = List(overlays.length()) { index ->
            parseCardTextOverlay(overlays.getJSONObject(index))
        }
    )
}

/**
 * x and y are fractions clamped to 0..1, defaulting to 0.08 and 0.72. scale is clamped to
 * 0.65..2.4; for example, 3.0 becomes 2.4 and 0.5 becomes 0.65.
 */
fun parseCardTextOverlay(json: JSONObject): PalCardTextOverlay =
    PalCardTextOverlay(
        id = json.optString("id"),
        text = json.optString("text"),
        x = json.optDouble("x", 0.08).toFloat().coerceIn(0f, 1f),
        y = json.optDouble("y", 0.72).toFloat().coerceIn(0f, 1f),
        color = json.optString("color", "#FFFFFF"),
        fontFamily = json.optString("fontFamily", "sans"),
        scale = json.optDouble("scale", 1.0).toFloat().coerceIn(0.65f, 2.4f)
    )

/**
 * Overlays are parsed only when the array exists; orEmpty turns its absence into an empty list.
 * The URLs default to empty strings.
 */
private fun parseStoreAsset(json: JSONObject) = PalStoreAsset(
    id = json.optInt("id"),
    kind = json.optString("kind"),
    url = json.optString("url"),
    title = json.optString("title"),
    description = json.optString("description"),
    isStarting = json.optBoolean("isStarting"),
    textOverlays = json.optJSONArray("textOverlays")?.let { overlays ->
        List(overlays.length()) { index -> parseCardTextOverlay(overlays.getJSONObject(index)) }
    }.orEmpty(),
    thumbnailUrl = json.optString("thumbnailUrl"),
    detailUrl = json.optString("detailUrl"),
    zoomUrl = json.optString("zoomUrl"),
    originalUrl = json.optString("originalUrl")
)

/**
 * quantity defaults to 1.0 and price to 0.0; the unit falls back to a fixed default label.
 */
private fun parseStoreAddOn(json: JSONObject) = PalStoreAddOn(
    id = json.optInt("id"),
    name = json.optString("name"),
    type = json.optString("type"),
    role = json.optString("role"),
    quantity = json.optDouble("quantity", 1.0),
    unit = json.optString("unit", "шт."),
    price = json.optDouble("price", 0.0),
    required = json.optBoolean("required")
)

/**
 * The amount fields are nullable so that an absent rule value differs from an explicit 0. A
 * present non-numeric value still comes back as NaN from nullableDouble. Rules default to active.
 */
private fun parseStorePriceRule(json: JSONObject) = PalStorePriceRule(
    id = json.optInt("id"),
    type = json.optString("type"),
    label = json.optString("label"),
    minQuantity = json.nullableDouble("minQuantity"),
    discountPercent = json.nullableDouble("discountPercent"),
    discountAmount = json.nullableDouble("discountAmount"),
    fixedPrice = json.nullableDouble("fixedPrice"),
    activeFrom = json.optString("activeFrom"),
    activeTo = json.optString("activeTo"),
    active = json.optBoolean("active", true)
)

/**
 * coverMediaId is null unless positive. Each fulfillment policy takes an explicit value when
 * present; otherwise it becomes "required" if the matching requires* flag is true and "hidden" if
 * not. originalPrice is kept only when finite and above price: a missing value is NaN and becomes
 * null; with price 100, 150 is kept and 90 becomes null.
 */
fun parseStoreProduct(json: JSONObject): PalStoreProduct = PalStoreProduct(
    id = json.optInt("id"),
    name = json.optString("name", "Товар"),
    shortDescription = json.optString("shortDescription"),
    price = json.optDouble("price", 0.0),
    currency = json.optString("currency", "RUB"),
    unit = json.optString("unit", "шт."),
    imageUrl = json.optString("imageUrl"),
    inStock = json.optBoolean("inStock", true),
    itemId = json.optInt("itemId"),
    kind = json.optString("kind", "product"),
    category = json.optString("category"),
    sku = json.optString("sku"),
    fullDescription = json.optString("fullDescription"),
    minQuantity = json.optDouble("minQuantity", 1.0),
    coverMediaId = json.optInt("coverMediaId").takeIf { it > 0 },
    coverMediaKind = json.optString("coverMediaKind"),
    coverMediaUrl = json.optString("coverMediaUrl"),
    coverMediaTileUrl = json.optString("coverMediaTileUrl"),
    coverMediaDetailUrl = json.optString("coverMediaDetailUrl"),
    coverMediaZoomUrl = json.optString("coverMediaZoomUrl"),
    reservable = json.optBoolean("reservable"),
    trackInventory = json.optBoolean("trackInventory"),
    stockAvailable = json.optDouble("stockAvailable", 0.0),
    requiresDate = json.optBoolean("requiresDate"),
    requiresTime = json.optBoolean("requiresTime"),
    requiresAddress = json.optBoolean("requiresAddress"),
    fulfillmentType = json.optString("fulfillmentType", "custom"),
    fulfillmentTypeLabel = json.optString("fulfillmentTypeLabel", "Исполнение"),
    orderActionLabel = json.optString("orderActionLabel", "Оформить заказ"),
    fulfillmentDatePolicy = json.optString(
        "fulfillmentDatePolicy",
        if (json.optBoolean("requiresDate")) "required" else "hidden"
    ),
    fulfillmentDateLabel = json.optString("fulfillmentDateLabel", "Дата исполнения"),
    fulfillmentTimePolicy = json.optString(
        "fulfillmentTimePolicy",
        if (json.optBoolean("requiresTime")) "required" else "hidden"
    ),
    fulfillmentTimeLabel = json.optString("fulfillmentTimeLabel", "Время исполнения"),
    fulfillmentPlacePolicy = json.optString(
        "fulfillmentPlacePolicy",
        if (json.optBoolean("requiresAddress")) "required" else "hidden"
    ),
    fulfillmentPlaceLabel = json.optString("fulfillmentPlaceLabel", "Место исполнения"),
    fulfillmentPlaceHint = json.optString("fulfillmentPlaceHint"),
    fulfillmentTerms = json.optString("fulfillmentTerms"),
    commentCount = json.optInt("commentCount"),
    unreadCommentCount = json.optInt("unreadCommentCount"),
    assets = json.optJSONArray("assets")?.let { assets ->
        List(assets.length()) { parseStoreAsset(assets.getJSONObject(it)) }
    }.orEmpty(),
    addOns = json.optJSONArray("addOns")?.let { addOns ->
        List(addOns.length()) { parseStoreAddOn(addOns.getJSONObject(it)) }
    }.orEmpty(),
    priceRules = json.optJSONArray("priceRules")?.let { rules ->
        List(rules.length()) { parseStorePriceRule(rules.getJSONObject(it)) }
    }.orEmpty(),
    textOverlays = json.optJSONArray("textOverlays")?.let { overlays ->
        List(overlays.length()) { parseCardTextOverlay(overlays.getJSONObject(it)) }
    }.orEmpty(),
    originalPrice = json.optDouble("originalPrice")
        .takeIf { it.isFinite() && it > json.optDouble("price", 0.0) },
    isPinned = json.optBoolean("isPinned"),
    goldFrame = json.optBoolean("goldFrame")
)

/**
 * Category names are trimmed and emptied entries dropped through strings(). Each product goes
 * through parseStoreProduct with getJSONObject, which throws on a non-object element. The seller
 * object, possibly null, is handed to PalSellerProfile.parse.
 */
fun parseStore(json: JSONObject): PalStore {
    // An absent categories or products array becomes empty, giving a store with no categories or
    // products.
    val categories = json.optJSONArray("categories") ?: JSONArray()
    val products = json.optJSONArray("products") ?: JSONArray()
    return PalStore(
        id = json.optInt("id"),
        name = json.optString("name", "Магазин"),
        description = json.optString("description"),
        logoUrl = json.optString("logoUrl"),
        coverImageUrl = json.optString("coverImageUrl"),
        brandColor = json.optString("brandColor", "#0A63F5"),
        backgroundColor = json.optString("backgroundColor", "#F0F4FA"),
        productCount = json.optInt("productCount"),
        isOwner = json.optBoolean("isOwner"),
        categories = categories.strings(),
        products = List(products.length()) { parseStoreProduct(products.getJSONObject(it)) },
        linkedChatId = json.optString("linkedChatId"),
        linkedChatTitle = json.optString("linkedChatTitle"),
        linkedChatHandle = json.optString("linkedChatHandle"),
        linkedChannelId = json.optString("linkedChannelId"),
        linkedChannelTitle = json.optString("linkedChannelTitle"),
        linkedChannelHandle = json.optString("linkedChannelHandle"),
        phone = json.optString("phone"),
        websiteUrl = json.optString("websiteUrl"),
        allowContentCopy = json.optBoolean("allowContentCopy", true),
        slug = json.optString("slug"),
        isAdmin = json.optBoolean("isAdmin"),
        canEditProductCards = json.optBoolean("canEditProductCards"),
        seller = PalSellerProfile.parse(json.optJSONObject("seller"))
    )
}

/**
 * The fulfillment labels come from a nested "fulfillment" object with snake_case keys, unlike the
 * camelCase keys on the order itself.
 */
fun parseStoreOrder(json: JSONObject): PalStoreOrder {
    val lines = json.optJSONArray("lines") ?: JSONArray()
    // An empty JSONObject stands in when "fulfillment" is missing, so the four label lookups fall
    // back to their defaults.
    val fulfillment = json.optJSONObject("fulfillment") ?: JSONObject()
    return PalStoreOrder(
        id = json.optInt("id"),
        storeId = json.optInt("storeId"),
        storeName = json.optString("storeName"),
        number = json.optString("number"),
        status = json.optString("status"),
        statusLabel = json.optString("statusLabel"),
        total = json.optDouble("total", 0.0),
        currency = json.optString("currency", "RUB"),
        deliveryDate = json.optString("deliveryDate"),
        deliveryTime = json.optString("deliveryTime"),
        deliveryAddress = json.optString("deliveryAddress"),
        fulfillmentTypeLabel = fulfillment.optString("type_label", "Исполнение"),
        fulfillmentDateLabel = fulfillment.optString("date_label", "Дата исполнения"),
        fulfillmentTimeLabel = fulfillment.optString("time_label", "Время исполнения"),
        fulfillmentPlaceLabel = fulfillment.optString("place_label", "Место исполнения"),
        comment = json.optString("comment"),
        lines = List(lines.length()) {
            // getJSONObject throws when an order line is not an object.
            val line = lines.getJSONObject(it)
            // quantity defaults to 1.0, while unitPrice and amount default to 0.0; amount is read
            // as sent, not computed from quantity times unitPrice.
            PalStoreOrderLine(
                title = line.optString("title"),
                quantity = line.optDouble("quantity", 1.0),
                unit = line.optString("unit", "шт."),
                unitPrice = line.optDouble("unitPrice", 0.0),
                amount = line.optDouble("amount", 0.0)
            )
        },
        createdAt = json.optString("createdAt"),
        paymentNumber = json.optString("paymentNumber"),
        paymentMethod = json.optString("paymentMethod"),
        paymentStatus = json.optString("paymentStatus"),
        canPayWithWallet = json.optBoolean("canPayWithWallet"),
        canPayWithYooKassa = json.optBoolean("canPayWithYooKassa")
    )
}

/**
 * ownerId is taken from the nested owner's id and is "" when there is no owner object. The handle
 * loses one leading "@". inheritTheme defaults to true. Links that are not objects are skipped.
 */
fun parseBlog(json: JSONObject): PalBlog = PalBlog(
    id = json.optString("id"),
    title = json.optString("title", "Блог"),
    handle = json.optString("handle").removePrefix("@"),
    description = json.optString("description"),
    categories = (json.optJSONArray("categories") ?: JSONArray()).strings(),
    accentHex = json.optString("accentHex", "#0A63F5"),
    subscriberCount = json.optInt("subscriberCount"),
    publishedCount = json.optInt("publishedCount"),
    subscribed = json.optBoolean("subscribed"),
    mine = json.optBoolean("mine"),
    isSquad = json.optBoolean("isSquad"),
    member = json.optBoolean("member"),
    ownerId = json.optJSONObject("owner")?.optString("id").orEmpty(),
    avatar = json.optJSONObject("avatar")?.let(::parseAttachment),
    cover = json.optJSONObject("cover")?.let(::parseAttachment),
    discussionConversationId = json.nullableString("discussionConversationId"),
    phone = json.optString("phone"),
    websiteUrl = json.optString("websiteUrl"),
    inheritTheme = json.optBoolean("inheritTheme", true),
    links = json.optJSONArray("links").let { array ->
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let {
                // Only conversationId is nullable; the other link fields default to empty strings.
                PalBlogProfileLink(
                    kind = it.optString("kind"),
                    conversationId = it.nullableString("conversationId"),
                    url = it.optString("url"),
                    title = it.optString("title"),
                    handle = it.optString("handle")
                )
            }
        }
    }
)

/**
 * A missing attachment is replaced by a placeholder with an empty id and a generic binary MIME
 * type. Visibility defaults to "private". Overlays become an empty list when absent.
 */
fun parseMediaItem(json: JSONObject): PalMediaItem = PalMediaItem(
    id = json.optString("id"),
    kind = json.optString("kind", "file"),
    title = json.optString("title", "Без названия"),
    artist = json.optString("artist"),
    durationSeconds = json.optInt("durationSeconds"),
    favorite = json.optBoolean("favorite"),
    attachment = json.optJSONObject("attachment")?.let(::parseAttachment)
        ?: PalAttachment("", "Медиа", "application/octet-stream"),
    thumbnail = json.optJSONObject("thumbnail")?.let(::parseAttachment),
    ownerId = json.optString("ownerId"),
    visibility = json.optString("visibility", "private"),
    spoiler = json.optBoolean("spoiler"),
    rightsConfirmed = json.optBoolean("rightsConfirmed"),
    linkedChatId = json.nullableString("linkedChatId"),
    commentCount = json.optInt("commentCount"),
    createdAt = json.optString("createdAt"),
    updatedAt = json.optString("updatedAt"),
    discussionRootId = json.nullableString("discussionRootId"),
    unreadCommentCount = json.optInt("unreadCommentCount"),
    textOverlays = json.optJSONArray("textOverlays")?.let { overlays ->
        List(overlays.length()) { index -> parseCardTextOverlay(overlays.getJSONObject(index)) }
    }.orEmpty()
)

/**
 * With no "nextOffset" the page reports 0, and with no "hasMore" it reports false.
 */
fun parseMediaPage(json: JSONObject): PalMediaPage {
    // A missing "items" array becomes an empty page; any element that is not an object makes
    // getJSONObject throw.
    val items = json.optJSONArray("items") ?: JSONArray()
    return PalMediaPage(
        items = List(items.length()) { parseMediaItem(items.getJSONObject(it)) },
        hasMore = json.optBoolean("hasMore"),
        nextOffset = json.optInt("nextOffset")
    )
}
