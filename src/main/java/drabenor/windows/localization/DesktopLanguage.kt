/*
 * One interface language, whose toString shows the native name plus the Russian name when they
 * differ.
 */
package drabenor.windows.localization

data class DesktopLanguage(
    val tag: String,
    val nativeName: String,
    val russianName: String,
    val rtl: Boolean = false,
) {
    override fun toString(): String =
        if (nativeName == russianName) nativeName else "$nativeName · $russianName"
}
