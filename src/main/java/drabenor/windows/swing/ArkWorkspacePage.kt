/*
 * Defines the fixed set of workspace pages, each giving a Cyrillic title, a shorter subtitle line
 * and the Glyph shown with it.
 */
package drabenor.windows.swing

/**
 * Declaration order sets each entry's ordinal and the order in which values() lists the pages.
 */
enum class ArkWorkspacePage(
        val title: String,
        val subtitle: String,
        val glyph: Glyph
) {
    OVERVIEW("Обзор", "Ваш профиль и сервисы", Glyph.INFO),
    MAIL("Почта", "Ящик, папки и письма", Glyph.INBOX),
    BLOG("Мой сквад", "Профиль, серии и материалы", Glyph.BLOG),
    MEDIA("Медиатека", "Файлы, плейлисты и обсуждения", Glyph.MEDIA),
    STORE("Магазин и заказы", "Каталог, корзина, покупки и ККЦ", Glyph.STORE),
    LIVE("ПалЭфир", "Эфиры и групповые конференции", Glyph.VIDEO),
    PROFILE("Профиль и оформление", "Аватары, эмодзи, фон и безопасность", Glyph.PERSON),
    MODERATION("Жалобы и решения", "Обращения, решения и апелляции", Glyph.GAVEL),
    CHANNELS("Каналы", "Предложения и управление авторами", Glyph.CHANNEL),
    HISTORY("Поиск и история", "Серверная история и переход к контексту", Glyph.SEARCH)
}
