/*
 * A fixed set of editorial screens, each pairing a heading, a one-line subtitle and a Glyph icon.
 * Declaration order sets each constant's ordinal and the order returned by values().
 */
package drabenor.windows.swing

internal enum class EditorialView(
    val title: String,
    val subtitle: String,
    val glyph: Glyph
) {
    TODAY("Оперативный центр", "Состояние сети и выпуск сегодня", Glyph.CHECK_CIRCLE),
    ACTIVITY("Единая лента", "Публикации, чаты и комментарии доступных территорий", Glyph.INBOX),
    MATERIALS("Материалы", "Создание, проверка, планирование и публикация", Glyph.EDIT),
    PLANS("Планы и задания", "Управление работой редакции", Glyph.CHECK),
    CHANNELS("Каналы и чаты", "Сеть вещания НордВест", Glyph.CHANNEL),
    SOURCES("Источники", "Фактчекинг и доверенные издатели", Glyph.LINK),
    MONITORING("Мониторинг", "Сохранённые темы и поиск повестки", Glyph.SEARCH),
    AUDIT("Журнал действий", "Ответственность и история решений", Glyph.GAVEL)
}
