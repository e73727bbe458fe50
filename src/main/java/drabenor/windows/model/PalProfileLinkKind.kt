/*
 * Kinds of profile contact link, each carrying a user-facing label string.
 */
package drabenor.windows.model

enum class PalProfileLinkKind(val label: String) {
    WEBSITE("Сайт"),
    STORE("Магазин"),
    EMAIL("Эл. почта"),
    BLOG("Блог")
}
