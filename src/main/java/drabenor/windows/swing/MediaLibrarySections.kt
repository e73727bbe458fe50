/*
 * Defines the sections of a media library and the catalog of online services behind its non-local
 * sections, plus helpers that sort items and files into sections, build and parse service keys,
 * and turn a typed meeting reference into a URL. The four sections marked true are filtered by the
 * belongsToMediaSection functions using kind, MIME type or file extension. The eight sections
 * marked false use keys that exactly match the mediaServiceCatalog categories, whose service names
 * feed mediaServiceDescription and mediaServiceKey. mediaServiceKey and parseMediaServiceKey form
 * a round trip for category and service pairs.
 */
package drabenor.windows.swing

import java.io.File
import java.nio.file.Files

import drabenor.windows.model.PalMediaItem

/**
 * The keys "photo", "video", "audio" and "application" are the only keys the belongsToMediaSection
 * functions treat specially; the other eight keys must stay equal to the mediaServiceCatalog keys.
 */
internal val mediaLibrarySections = listOf(
    MediaLibrarySection("photo", "Мои фото", Glyph.MEDIA, true),
    MediaLibrarySection("video", "Мои видео", Glyph.MOVIE, true),
    MediaLibrarySection("audio", "Моя музыка", Glyph.MUSIC, true),
    MediaLibrarySection("application", "Приложения", Glyph.FILE, true),
    MediaLibrarySection("Видеоплатформы", "Видеоплатформы", Glyph.MOVIE, false),
    MediaLibrarySection("Онлайн-кинотеатры", "Онлайн-кинотеатры", Glyph.MOVIE, false),
    MediaLibrarySection("Музыкальные сервисы", "Музыкальные сервисы", Glyph.MUSIC, false),
    MediaLibrarySection("Электронные библиотеки", "Электронные библиотеки", Glyph.BLOG, false),
    MediaLibrarySection("Подкасты", "Подкасты", Glyph.MIC, false),
    MediaLibrarySection("ТВ и радио", "ТВ и радио", Glyph.VIDEO, false),
    MediaLibrarySection("Трансляции", "Трансляции", Glyph.PLAY, false),
    MediaLibrarySection("Онлайн-конференции", "Онлайн-конференции", Glyph.GROUP, false),
)

/**
 * linkedMapOf keeps insertion order, so iteration yields categories as listed. Several services
 * appear in more than one category ("Смотрим" is in three), so a service name alone does not
 * identify an entry.
 */
internal val mediaServiceCatalog = linkedMapOf(
    "Видеоплатформы" to listOf("VK Видео", "Rutube", "Twitch", "TikTok", "Одноклассники", "Дзен", "Смотрим"),
    "Онлайн-кинотеатры" to listOf("Кинопоиск", "Okko", "IVI", "KION", "Wink", "PREMIER", "START"),
    "Музыкальные сервисы" to listOf("Яндекс Музыка", "VK Музыка", "Звук", "КИОН Музыка", "Spotify", "Apple Music"),
    "Электронные библиотеки" to listOf("Литрес", "MyBook", "Яндекс Книги", "Google Play Книги", "Apple Books"),
    "Подкасты" to listOf("Яндекс Музыка", "VK Музыка", "Звук", "Spotify", "Apple Podcasts", "Castbox", "Pocket Casts"),
    "ТВ и радио" to listOf("Смотрим", "KION", "Wink", "TuneIn"),
    "Трансляции" to listOf("VK Видео", "Rutube", "Twitch", "Смотрим"),
    "Онлайн-конференции" to listOf("ПалКонт", "Zoom", "Microsoft Teams", "Google Meet", "Webex", "Яндекс Телемост", "VK Звонки", "TrueConf", "МТС Линк", "Контур.Толк"),
)

/**
 * For services listed in several categories, the category picks the text. Names without a branch
 * fall back to the category itself: ("ПалКонт", "Онлайн-конференции") returns
 * "Онлайн-конференции".
 */
internal fun mediaServiceDescription(name: String, category: String): String {
    return when (name) {
        "VK Видео" -> "Видео и трансляции из VK"
        "Rutube" -> "Российская видеоплатформа"
        "Twitch" -> "Прямые эфиры и игровые трансляции"
        "TikTok" -> "Короткие вертикальные видео"
        "Одноклассники" -> "Видео авторов и сообществ ОК"
        "Дзен" -> "Авторские видео и публикации"
        "Смотрим" -> if (category == "ТВ и радио") "Телеканалы и радио в прямом эфире" else "Видео и программы ВГТРК"
        "Кинопоиск" -> "Фильмы и сериалы онлайн"
        "Okko" -> "Фильмы, сериалы и спорт"
        "IVI" -> "Онлайн-кинотеатр фильмов и сериалов"
        "KION" -> if (category == "ТВ и радио") "Тематические телеканалы онлайн" else "Фильмы, сериалы и оригинальные проекты"
        "Wink" -> if (category == "ТВ и радио") "Онлайн-телевидение и прямой эфир" else "Фильмы, сериалы и телеканалы"
        "PREMIER" -> "Российские сериалы, шоу и премьеры"
        "START" -> "Оригинальные фильмы и сериалы"
        "Яндекс Музыка" -> if (category == "Подкасты") "Подкасты и новые выпуски" else "Музыка и персональные рекомендации"
        "VK Музыка" -> if (category == "Подкасты") "Подкасты из подписок VK" else "Музыка и плейлисты VK"
        "Звук" -> if (category == "Подкасты") "Подкасты и разговорные выпуски" else "Музыка, подкасты и аудиокниги"
        "КИОН Музыка" -> "Музыка, подкасты и аудиокниги"
        "Spotify" -> if (category == "Подкасты") "Подкасты и подписки" else "Музыка и персональные плейлисты"
        "Apple Music" -> "Музыка, альбомы и медиатека"
        "Литрес" -> "Электронные и аудиокниги"
        "MyBook" -> "Книги и аудиокниги по подписке"
        "Яндекс Книги" -> "Электронные и аудиокниги"
        "Google Play Книги" -> "Книги и аудиокниги Google"
        "Apple Books" -> "Книги и аудиокниги Apple"
        "Apple Podcasts" -> "Подписки и новые выпуски подкастов"
        "Castbox" -> "Каталог и подписки на подкасты"
        "Pocket Casts" -> "Подкасты, очередь и синхронизация"
        "TuneIn" -> "Радиостанции и эфиры со всего мира"
        "Webex" -> "Конференции и совместная работа Cisco"
        "Zoom" -> "Видеовстречи и онлайн-конференции Zoom"
        "Microsoft Teams" -> "Встречи, звонки и совместная работа"
        "Google Meet" -> "Видеовстречи Google по ссылке"
        "Яндекс Телемост" -> "Видеовстречи по ссылке"
        "TrueConf" -> "Защищённые видеоконференции"
        "МТС Линк" -> "Онлайн-встречи, вебинары и обучение"
        "VK Звонки" -> "Групповые видеозвонки VK"
        "Контур.Толк" -> "Видеоконференции для команд"
        else -> category
    }
}

/**
 * An item matches if either its kind or its attachment MIME type fits the section. Unknown section
 * keys give false here, while the File variant returns true for them.
 */
internal fun PalMediaItem.belongsToMediaSection(sectionKey: String): Boolean = when (sectionKey) {
    "photo" -> kind == "photo" || attachment.mimeType.startsWith("image/")
    "video" -> kind == "video" || attachment.mimeType.startsWith("video/")
    "audio" -> kind == "audio" || attachment.mimeType.startsWith("audio/")
    "application" -> kind in setOf("file", "application") ||
        attachment.mimeType in setOf(
            "application/vnd.android.package-archive",
            "application/vnd.android.app-bundle",
            "application/x-ios-app",
        )
    else -> false
}

internal fun File.belongsToMediaSection(sectionKey: String?): Boolean {
    // A null key means no filter, so every file passes.
    if (sectionKey == null) return true

    // probeContentType can return null or throw; both cases become "", so classification then
    // rests on the extension alone.
    val mimeType = runCatching { Files.probeContentType(toPath()).orEmpty().lowercase() }.getOrDefault("")
    val suffix = extension.lowercase()
    // Example: "IMG.JPG" with an undetectable type has suffix "jpg" and matches "photo". Any other
    // key, such as a service category, accepts every file.
    return when (sectionKey) {
        "photo" -> mimeType.startsWith("image/") ||
            suffix in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")
        "video" -> mimeType.startsWith("video/") ||
            suffix in setOf("mp4", "mov", "mkv", "avi", "webm", "m4v")
        "audio" -> mimeType.startsWith("audio/") ||
            suffix in setOf("mp3", "wav", "m4a", "aac", "ogg", "opus", "flac")
        "application" -> suffix in setOf("apk", "aab", "ipa") ||
            mimeType in setOf(
                "application/vnd.android.package-archive",
                "application/vnd.android.app-bundle",
                "application/x-ios-app",
            )
        else -> true
    }
}

/**
 * Colons are replaced by spaces so the key splits cleanly back into two parts. For example, ("ТВ и
 * радио", "TuneIn") gives "media-service:ТВ и радио:TuneIn".
 */
internal fun mediaServiceKey(category: String, service: String): String =
    "media-service:${category.replace(':', ' ')}:${service.replace(':', ' ')}"

internal fun parseMediaServiceKey(value: String): Pair<String, String>? {
    if (!value.startsWith("media-service:")) return null
    // limit = 2 keeps any further colons inside the service part instead of producing extra
    // pieces.
    val parts = value.removePrefix("media-service:").split(':', limit = 2)
    // A value that has the prefix but no second colon returns null.
    return if (parts.size == 2) parts[0] to parts[1] else null
}

/**
 * Returns a URL to open, or null when the input cannot be read as one.
 */
internal fun resolveMediaConferenceTarget(service: String, rawTarget: String): String? {
    val target = rawTarget.trim()
    if (target.isBlank()) return null
    // The scheme check ignores case, and such input is returned unchanged.
    if (target.startsWith("https://", true) || target.startsWith("http://", true)) return target
    if (target.contains('.') && !target.contains(' ')) return "https://$target"

    val compact = target.replace(" ", "")
    return when {
        service == "Zoom" && compact.all(Char::isDigit) -> "https://zoom.us/j/$compact"
        service == "Google Meet" && compact.matches(Regex("[a-zA-Z]{3}-[a-zA-Z]{4}-[a-zA-Z]{3}")) ->
            "https://meet.google.com/${compact.lowercase()}"
        else -> null
    }
}
