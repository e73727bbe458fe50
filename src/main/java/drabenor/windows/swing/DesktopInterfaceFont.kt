/*
 * Lists the four interface font presets, each with a key string and a Russian title.
 */
package drabenor.windows.swing

enum class DesktopInterfaceFont(val value: String, val title: String) {
    CLASSIC("classic", "Классический"),
    SOFT("soft", "Нежный"),
    SERIF("serif", "Книжный"),
    MONO("mono", "Технический")
}
