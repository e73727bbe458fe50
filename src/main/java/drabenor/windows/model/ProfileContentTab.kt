/*
 * Profile content tabs, each pairing a display title with the kind string sent over the wire.
 */
package drabenor.windows.model

enum class ProfileContentTab(val title: String, val wireKind: String) {
    PUBLICATIONS("Публикации", "all"),
    PHOTOS("Фото", "photo"),
    VIDEOS("Видео", "video"),
    MUSIC("Музыка", "audio"),
    APPS("Приложения", "application")
}
