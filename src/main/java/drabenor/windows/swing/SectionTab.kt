package drabenor.windows.swing

/**
 * Вкладка навигации по разделу.
 */
data class SectionTab(
    val key: String,
    val title: String,
    val glyph: Glyph? = null,
)
