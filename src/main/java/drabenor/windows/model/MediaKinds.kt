/*
 * Sorts attachments and local files into image, video and audio kinds by MIME prefix or lowercased
 * file extension, then builds display labels and neutral file names from those kinds. The
 * attachment predicates feed the attachment label and save-name functions. The local-file
 * functions share mediaKindLabel, which repeats the same prefix rules by name alone. Every
 * generated name gets its suffix from mediaExtension.
 */
package drabenor.windows.model

import java.io.File

/**
 * Entries are lowercase; every lookup lowercases the extension first, so "IMG.JPG" matches "jpg".
 */
private val IMAGE_EXTENSIONS = setOf(
    "jpg",
    "jpeg",
    "png",
    "webp",
    "gif",
    "bmp",
    "heic",
    "heif",
    "avif",
    "tif",
    "tiff",
)

private val VIDEO_EXTENSIONS = setOf(
    "mp4",
    "m4v",
    "mov",
    "webm",
    "mkv",
    "avi",
)

private val AUDIO_EXTENSIONS = setOf(
    "mp3",
    "m4a",
    "ogg",
    "oga",
    "opus",
    "wav",
    "flac",
    "aac",
)

/**
 * Either test suffices, so one attachment can pass several kinds: mimeType "image/png" named
 * "a.mp4" is both image and video.
 */
fun PalAttachment.isImageMedia(): Boolean =
    mimeType.startsWith("image/") ||
        mediaFileExtension() in IMAGE_EXTENSIONS

fun PalAttachment.isVideoMedia(): Boolean =
    mimeType.startsWith("video/") ||
        mediaFileExtension() in VIDEO_EXTENSIONS

fun PalAttachment.isAudioMedia(): Boolean =
    mimeType.startsWith("audio/") ||
        mediaFileExtension() in AUDIO_EXTENSIONS

/** A video attachment marked as a video note or named like one. */
fun PalAttachment.isPalVideoNote(): Boolean =
    isVideoMedia() &&
        (
            presentation == "video_note" ||
                name.startsWith("ПалКруг_", ignoreCase = true) ||
                name.startsWith("Видеокружок_", ignoreCase = true)
            )

/**
 * Attachments passing this get a generic kind label plus an extension when saved.
 */
fun PalAttachment.isPreviewableMedia(): Boolean =
    isImageMedia() || isVideoMedia() || isAudioMedia()

fun PalAttachment.isVoiceMessage(): Boolean =
    isAudioMedia() && name.startsWith("Голосовое_", ignoreCase = true)

/** Kind label for display, falling back to the attachment name. */
fun PalAttachment.userFacingAttachmentName(): String = when {
    // Order matters: notes and voice messages also pass the video and audio checks, so they must
    // be tested before the generic kinds.
    isPalVideoNote() -> "ПалКруг"
    isVoiceMessage() -> "Голосовое"
    name.endsWith(".vcf", ignoreCase = true) -> "Контакт"
    name.endsWith(".drabenor-location.json", ignoreCase = true) -> "Геопозиция"
    isImageMedia() -> "Фото"
    isVideoMedia() -> "Видео"
    isAudioMedia() -> "Аудио"
    else -> name
}

/** Neutral file name suggested when saving an attachment. */
fun PalAttachment.userFacingSaveName(): String = when {
    name.endsWith(".vcf", ignoreCase = true) -> "Контакт.vcf"
    name.endsWith(".drabenor-location.json", ignoreCase = true) ->
        "Геопозиция.drabenor-location.json"
    // For example, an image named "IMG_1.JPG" becomes the photo label plus ".jpg".
    isPreviewableMedia() -> userFacingAttachmentName() +
        mediaExtension(name, mimeType)
    else -> File(name).name.ifBlank { "Вложение" }
}

/** Display label for a local file, matching the attachment labels. */
fun File.userFacingAttachmentName(
    presentation: String = "standard",
): String = when {
    // An explicit presentation outranks the file name, so any file can be labelled a video note.
    presentation == "video_note" -> "ПалКруг"
    name.endsWith(".vcf", ignoreCase = true) -> "Контакт"
    name.endsWith(".drabenor-location.json", ignoreCase = true) -> "Геопозиция"
    else -> mediaKindLabel(name, extension.lowercase()) ?: name
}

/** Neutral file name used when uploading a local file. */
fun File.userFacingUploadName(
    presentation: String = "standard",
): String {
    if (presentation == "video_note") {
        // Keeps the file's own extension if it is valid, else ".mp4".
        return "ПалКруг" + mediaExtension(name, mimeType = "video/mp4")
    }
    // The voice rename needs both the prefix and an audio extension; a prefixed ".txt" falls
    // through to the later checks.
    if (
        name.startsWith("Голосовое_", ignoreCase = true) &&
        extension.lowercase() in AUDIO_EXTENSIONS
    ) {
        return "Голосовое_сообщение" + mediaExtension(name, mimeType = "audio/wav")
    }
    if (name.endsWith(".vcf", ignoreCase = true)) return "Контакт.vcf"
    if (name.endsWith(".drabenor-location.json", ignoreCase = true)) {
        return "Геопозиция.drabenor-location.json"
    }
    // An empty mimeType means only the file's own extension is used; "data.bin" gets no label and
    // keeps its name.
    return mediaKindLabel(
        fileName = name,
        extension = extension.lowercase(),
    )?.let { label -> label + mediaExtension(name, mimeType = "") } ?: name
}

/** Whether the file extension is a known image or video format. */
fun File.isVisualMediaFile(): Boolean =
    extension.lowercase() in (IMAGE_EXTENSIONS + VIDEO_EXTENSIONS)

/**
 * Text after the last dot of the name, or "" if there is none.
 */
private fun PalAttachment.mediaFileExtension(): String =
    File(name).extension.lowercase()

private fun mediaKindLabel(
    fileName: String,
    extension: String,
): String? = when {
    // The prefixed cases come first, because the plain extension checks below would also match
    // them.
    extension in VIDEO_EXTENSIONS &&
        (
            fileName.startsWith("ПалКруг_", ignoreCase = true) ||
                fileName.startsWith("Видеокружок_", ignoreCase = true)
            ) -> "ПалКруг"
    extension in AUDIO_EXTENSIONS && fileName.startsWith("Голосовое_", ignoreCase = true) ->
        "Голосовое"
    extension in IMAGE_EXTENSIONS -> "Фото"
    extension in VIDEO_EXTENSIONS -> "Видео"
    extension in AUDIO_EXTENSIONS -> "Аудио"
    else -> null
}

private fun mediaExtension(
    name: String,
    mimeType: String,
): String {
    val candidate = File(name).extension.lowercase()
    // The candidate is kept only if it is one to eight lowercase letters or digits; "" or "tar-gz"
    // falls back to the MIME mapping.
    val extension = candidate.takeIf { Regex("[a-z0-9]{1,8}").matches(it) }
        ?: when (mimeType) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "video/mp4" -> "mp4"
            "video/webm" -> "webm"
            "audio/mpeg" -> "mp3"
            "audio/ogg" -> "ogg"
            else -> if (mimeType.startsWith("image/")) {
                "jpg"
            } else if (mimeType.startsWith("video/")) {
                "mp4"
            } else if (mimeType.startsWith("audio/")) {
                "mp3"
            } else {
                ""
            }
        }
    // Yields "" when nothing matched, for example mimeType "text/plain" on "notes", otherwise the
    // extension with a leading dot.
    return extension.takeIf { it.isNotBlank() }?.let { ".$it" }.orEmpty()
}
