/*
 * Picks a display caption for one ranking row's JSON. A title that is not a generic word comes
 * first. For media_item rows, the media artist (or else the summary) comes next, if it is not
 * generic. Otherwise the caption is the author's displayName, then authorName, then an @-prefixed
 * handle, with the author taken from "author" or from the preview's profile. Every value has its
 * whitespace runs collapsed and is trimmed, and the result is empty if all are blank.
 */
package drabenor.windows.model

import org.json.JSONObject

/**
 * \p{Z} adds Unicode separators such as the no-break space, which Java's default \s does not
 * match.
 */
private val trendCaptionWhitespace = "[\\s\\p{Z}]+".toRegex()

private val defaultTrendTitles = setOf(
    "аудиозапись", "аудио", "музыка", "песня", "видеозапись", "видео", "фото", "фотография",
    "изображение", "медиа", "медиафайл", "файл", "приложение", "публикация", "сообщение",
    "профиль", "товар", "магазин", "audio", "audio recording", "music", "song", "video",
    "photo", "image", "media", "file", "application", "publication", "post", "message",
    "profile", "product", "store"
)

fun paidTrendCaption(row: JSONObject): String {
    // A missing key or a non-String value such as a number becomes an empty string.
    fun text(value: JSONObject?, key: String) =
        trendCaptionWhitespace.replace(value?.opt(key) as? String ?: "", " ").trim()

    // Lowercasing lets "Video" or "Фото" match the all-lowercase generic set.
    fun specific(value: String) = value.isNotBlank() && !defaultTrendTitles.contains(value.lowercase())

    val title = text(row, "title")
    if (specific(title)) return title
    if (row.optString("targetKind") == "media_item") {
        val artist = text(row.optJSONObject("media"), "artist").ifBlank { text(row, "summary") }
        if (specific(artist)) return artist
    }
    val author = row.optJSONObject("author") ?: row.optJSONObject("preview")?.optJSONObject("profile")
    return text(author, "displayName").ifBlank { text(row, "authorName") }.ifBlank {
        // removePrefix keeps a handle already starting with @ from getting a second one.
        text(author, "handle").let { if (it.isBlank()) "" else "@${it.removePrefix("@")}" }
    }
}
