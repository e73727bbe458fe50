/*
 * Lists the selectable video effects, each paired with a Russian display title.
 */
package drabenor.windows.model

enum class PalVideoEffect(val title: String) {
    NONE("Без эффекта"),
    GLOW("Свечение"),
    NEON("Неон"),
    SPARKLES("Искры");
}
