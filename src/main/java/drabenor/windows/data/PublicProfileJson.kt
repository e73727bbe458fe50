/*
 * Turns server JSON into public profile models: avatar galleries, a public profile with its
 * avatars and contact phone, and pages of publications. Avatars are never read directly; each is
 * wrapped as the avatar field of an otherwise empty object, run through parseUser, and the
 * resulting avatar is kept. Publications branch on their source into blog, media or story, and
 * each branch builds the cover, attachment list and text that the publication model needs.
 */
package drabenor.windows.data

import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalAvatarGallery
import drabenor.windows.model.PalProfileAvatar
import drabenor.windows.model.PalProfilePublication
import drabenor.windows.model.PalProfilePublicationsPage
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.publicProfilePhone

/**
 * The items, default, count and limit keys are required, and org.json throws JSONException when
 * any of them is missing.
 */
fun parseAvatarGallery(json: JSONObject): PalAvatarGallery {
    val items = json.getJSONArray("items")
    return PalAvatarGallery(
        defaultAvatar = parseGalleryAvatar(json.getJSONObject("default")),
        activeAvatarId = json.nullableString("activeAvatarId"),
        items = List(items.length()) { index ->
            parseGalleryAvatar(items.getJSONObject(index))
        },
        count = json.getInt("count"),
        limit = json.getInt("limit")
    )
}

/**
 * A missing avatars array gives an empty list, and contactPhone may be null before it goes to
 * publicProfilePhone.
 */
internal fun parsePublicProfile(json: JSONObject) = PalPublicProfile(
    user = parseUser(json.getJSONObject("user")),
    avatars = (json.optJSONArray("avatars") ?: JSONArray()).let { items ->
        List(items.length()) { index ->
            parseUser(JSONObject().put("avatar", items.getJSONObject(index))).avatar
        }
    },
    contactPhone = publicProfilePhone(json.nullableString("contactPhone"))
)

fun parseProfilePublication(json: JSONObject): PalProfilePublication {
    val id = json.getString("id")
    val kind = json.getString("kind")
    // id and kind are read before the branch, so a missing key fails early, and any other source
    // throws IllegalStateException through error.
    return when (val source = json.getString("source")) {
        "blog" -> {
            val material = json.getJSONObject("material")
            val all = (material.optJSONArray("attachments") ?: JSONArray()).let { attachments ->
                List(attachments.length()) { index ->
                    parseAttachment(attachments.getJSONObject(index))
                }
            }
            // The cover is the first attachment whose MIME type starts with image/, or null when
            // there is none.
            val cover = all.firstOrNull { it.mimeType.startsWith("image/") }
            // When body is missing or blank, summary is used instead.
            val text = material.optString("body").ifBlank { material.optString("summary") }
            // The raw material JSON text is kept alongside the parsed fields.
            PalProfilePublication(
                id, source, kind, material.optString("title"),
                cover, all, text, blog = json.optJSONObject("blog")?.let(::parseBlog),
                blogMaterialJson = material.toString()
            )
        }
        "media" -> {
            val item = parseMediaItem(json.getJSONObject("media"))
            // A nested media item whose id or kind differs from the outer record is rejected with
            // IllegalArgumentException.
            require(item.id == id && item.kind == kind) { "Сервер вернул другой материал" }
            // The thumbnail is used as the cover if present, otherwise the attachment only when it
            // is an image, and the artist fills the text slot.
            PalProfilePublication(
                id, source, kind, item.title, item.thumbnail ?: item.attachment.takeIf { it.mimeType.startsWith("image/") },
                listOf(item.attachment), item.artist, mediaItem = item
            )
        }
        "story" -> {
            val item = parseStory(json.getJSONObject("story"))
            // A story has a single attachment, which is the cover only when it is an image, and
            // its expiry is carried over.
            PalProfilePublication(
                id, source, kind, item.caption,
                item.attachment.takeIf { it.mimeType.startsWith("image/") },
                listOf(item.attachment), expiresAt = item.expiresAt
            )
        }
        else -> error("Неизвестный вид открытого материала")
    }
}

/**
 * hasMore defaults to false when absent, but nextOffset is required.
 */
fun parseProfilePublications(json: JSONObject): PalProfilePublicationsPage {
    val items = json.getJSONArray("items")
    return PalProfilePublicationsPage(
        items = List(items.length()) { index ->
            parseProfilePublication(items.getJSONObject(index))
        },
        hasMore = json.optBoolean("hasMore"),
        nextOffset = json.getInt("nextOffset")
    )
}

/**
 * Reuses parseUser by wrapping the value as {"avatar": value} and reading the parsed avatar back.
 */
private fun parseGalleryAvatar(value: JSONObject): PalProfileAvatar =
    parseUser(JSONObject().put("avatar", value)).avatar
