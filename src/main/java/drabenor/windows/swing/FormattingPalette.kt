/*
 * Defines the text-color and highlight formatting palettes, each with a key used in component
 * names, a section title, an entity string and a fixed list of built-in hex colors.
 */
package drabenor.windows.swing

enum class FormattingPalette(
    val key: String,
    val title: String,
    val entity: String,
    val builtIn: List<String>
) {
    TEXT(
        key = "text",
        title = "Цвета выделенного текста",
        entity = "text_color",
        builtIn = listOf(
            "#000000", "#FFFFFF", "#172033", "#0D69F2",
            "#138A3D", "#D93025", "#A142F4", "#E67C00"
        )
    ),
    HIGHLIGHT(
        key = "highlight",
        title = "Цвета под выделенным текстом",
        entity = "background_color",
        builtIn = listOf("#FFF1A8", "#D9F4E3", "#DDEBFF", "#F2DFFF", "#FFDDE2", "#E7EAF0")
    )
}
