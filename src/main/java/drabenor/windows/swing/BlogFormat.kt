/*
 * Lists the blog content formats, each with its display title.
 */
package drabenor.windows.swing

enum class BlogFormat(val title: String) {
    ALL("Все"), VIDEO("Видео"), SHORT("Палсы"), AUDIO("Подкасты и аудио"), LIVE("Трансляции"), POST("Публикации")
}
