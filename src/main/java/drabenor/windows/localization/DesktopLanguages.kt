/*
 * Lists the languages the desktop UI offers and resolves a language tag to one of them. Each entry
 * pairs a tag with its native name and its Russian name, and Arabic and Persian are flagged
 * right-to-left.
 */
package drabenor.windows.localization

/** Supported desktop languages. Russian is the source and fallback language. */
internal object DesktopLanguages {
    /**
     * Keep Russian first, because find returns the first entry whenever no tag matches.
     */
    val supported: List<DesktopLanguage> = listOf(
        DesktopLanguage("ru", "Русский", "Русский"),
        DesktopLanguage("be", "Беларуская", "Белорусский"),
        DesktopLanguage("kk", "Қазақша", "Казахский"),
        DesktopLanguage("ky", "Кыргызча", "Киргизский"),
        DesktopLanguage("hy", "Հայերեն", "Армянский"),
        DesktopLanguage("az", "Azərbaycan dili", "Азербайджанский"),
        DesktopLanguage("uz", "O‘zbekcha", "Узбекский"),
        DesktopLanguage("tg", "Тоҷикӣ", "Таджикский"),
        DesktopLanguage("tk", "Türkmençe", "Туркменский"),
        DesktopLanguage("en", "English", "Английский"),
        DesktopLanguage("zh-Hans", "简体中文", "Китайский (упрощённый)"),
        DesktopLanguage("hi", "हिन्दी", "Хинди"),
        DesktopLanguage("ar", "العربية", "Арабский", rtl = true),
        DesktopLanguage("fa", "فارسی", "Персидский (фарси)", rtl = true),
    )

    /**
     * Matching ignores case, so "ZH-HANS" finds zh-Hans, while null or an unlisted tag such as
     * "de" gives Russian.
     */
    fun find(tag: String?): DesktopLanguage =
        supported.firstOrNull { it.tag.equals(tag, ignoreCase = true) } ?: supported.first()
}
