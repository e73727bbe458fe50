/*
 * Builds the request path and JSON bodies the API client sends. These are a query string for
 * listing the user's media, a public profile payload, an outgoing message payload, and the poll
 * and text-entity parts that the message embeds. Each function only reads its arguments and
 * returns a new value, so callers may use them in any order. outgoingMessagePayload hands its
 * nested parts to textEntitiesJson and pollDraftJson.
 */
@file:JvmName("DrabeNorApiClientKt")

package drabenor.windows.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalDatingProfile
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.PalProfileLinks
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.normalized
import drabenor.windows.model.toJson

fun personalMediaRequestPath(
    kind: String? = null,
    query: String = "",
    sort: String = "newest",
    favorite: Boolean? = null,
    playlistId: String? = null,
    offset: Int = 0,
    limit: Int = 48,
): String {
    // Kind is left out when it is blank or equals "all" in any case, while query and sort are
    // always present; a blank sort becomes newest.
    val params = buildList {
        kind?.trim()?.takeIf { it.isNotEmpty() && !it.equals("all", ignoreCase = true) }?.let {
            add("kind=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
        add("query=${URLEncoder.encode(query.trim(), Charsets.UTF_8.name())}")
        add("sort=${URLEncoder.encode(sort.trim().ifBlank { "newest" }, Charsets.UTF_8.name())}")
        // Negative offsets clamp to 0 and limit is held within 1..48, so limit=100 gives limit=48
        // and limit=0 gives limit=1.
        add("offset=${offset.coerceAtLeast(0)}")
        add("limit=${limit.coerceIn(1, 48)}")
        // favorite is added only when non-null, so null leaves the parameter out entirely, unlike
        // false.
        favorite?.let { add("favorite=$it") }
        playlistId?.trim()?.takeIf { it.isNotEmpty() }?.let {
            add("playlistId=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
    }.joinToString("&")
    // With all defaults the result is /api/v1/me/media?query=&sort=newest&offset=0&limit=48.
    return "/api/v1/me/media?$params"
}

/**
 * Yields the attachment's sha256 only when its size is positive; a size of zero or less gives an
 * empty string.
 */
fun attachmentIntegritySha256(attachment: PalAttachment): String =
    attachment.sha256.takeIf { attachment.size > 0L }.orEmpty()

/**
 * Name and bio are trimmed, a blank birth date and null dating ages are written as JSON null, and
 * showSubscriptions is added only when non-null. The consent version string is filled only when
 * dating is enabled and consent is given, and is empty otherwise.
 */
fun publicProfilePayload(
    displayName: String,
    bio: String,
    allowNonContactCalls: Boolean,
    allowContentCopy: Boolean,
    birthDate: String,
    dating: PalDatingProfile,
    datingConsent: Boolean,
    profileLinks: PalProfileLinks = PalProfileLinks(),
    showSubscriptions: Boolean? = null,
): JSONObject = JSONObject()
    .put("displayName", displayName.trim())
    .put("bio", bio.trim())
    .put("profileLinks", profileLinks.normalized().toJson())
    .also { payload ->
        showSubscriptions?.let { payload.put("showSubscriptions", it) }
    }
    .put("allowNonContactCalls", allowNonContactCalls)
    .put("allowContentCopy", allowContentCopy)
    .put("birthDate", birthDate.takeIf(String::isNotBlank) ?: JSONObject.NULL)
    .put("datingConsent", datingConsent)
    .put(
        "datingConsentVersion",
        if (dating.enabled && datingConsent) "1.0-2026-08-07" else "",
    )
    .put("clientVersionCode", 133)
    .put("dating", JSONObject()
        .put("enabled", dating.enabled)
        .put("age", dating.age ?: JSONObject.NULL)
        .put("city", dating.city)
        .put("about", dating.about)
        .put("interests", JSONArray(dating.interests))
        .put("goals", JSONArray(dating.goals))
        .put("lookingForGender", dating.lookingForGender)
        .put("lookingForMinAge", dating.lookingForMinAge ?: JSONObject.NULL)
        .put("lookingForMaxAge", dating.lookingForMaxAge ?: JSONObject.NULL)
        .put("lookingForText", dating.lookingForText))

/**
 * Text is trimmed and clientId is sent as given; nullable ids and scheduledAt become JSON null, so
 * every key is always present.
 */
fun outgoingMessagePayload(
    text: String,
    attachmentIds: List<String>,
    replyToId: String? = null,
    sourceMessageId: String? = null,
    sourceQuoteText: String? = null,
    supplementToId: String? = null,
    spoilerAttachmentIds: List<String> = emptyList(),
    mediaLayout: String = "grid",
    scheduledAt: String? = null,
    poll: PalPollDraft? = null,
    entities: List<PalTextEntity> = emptyList(),
    textBackgroundId: String? = null,
    threadPostId: String? = null,
    clientId: String,
): JSONObject {
    return JSONObject()
        .put("text", text.trim())
        .put("attachmentIds", JSONArray(attachmentIds))
        .put("entities", textEntitiesJson(entities))
        .put("spoilerAttachmentIds", JSONArray(spoilerAttachmentIds))
        .put("mediaLayout", mediaLayout)
        .put("textBackgroundId", textBackgroundId ?: JSONObject.NULL)
        .put("clientId", clientId)
        .put("threadPostId", threadPostId ?: JSONObject.NULL)
        .put("replyToId", replyToId ?: JSONObject.NULL)
        .put("supplementToId", supplementToId ?: JSONObject.NULL)
        .put("scheduledAt", scheduledAt ?: JSONObject.NULL)
        .put("sourceQuote", sourceMessageId?.takeIf { it.isNotBlank() }?.let {
            // A quote needs both a non-blank source message id and non-blank text, and the early
            // return makes sourceQuote null when either is missing.
            val sourceText = sourceQuoteText?.takeIf(String::isNotBlank) ?: return@let null
            JSONObject().put("messageId", it).put("text", sourceText)
        } ?: JSONObject.NULL)
        .put("poll", poll?.let { pollDraftJson(it) } ?: JSONObject.NULL)
}

/**
 * Each option string becomes an object with a single text field, so options ["Yes","No"] give
 * [{"text":"Yes"},{"text":"No"}].
 */
fun pollDraftJson(draft: PalPollDraft): JSONObject =
    JSONObject()
        .put("question", draft.question)
        .put("publicVoters", draft.publicVoters)
        .put("audienceScope", draft.audienceScope)
        .put("options", JSONArray(draft.options.map { JSONObject().put("text", it) }))

/**
 * Writes one object per entity in list order, with a null value written as JSON null so every
 * object has all four keys.
 */
fun textEntitiesJson(entities: List<PalTextEntity>): JSONArray =
    JSONArray().also { array ->
        entities.forEach { entity ->
            array.put(
                JSONObject()
                    .put("type", entity.type)
                    .put("offset", entity.offset)
                    .put("length", entity.length)
                    .put("value", entity.value ?: JSONObject.NULL),
            )
        }
    }
