/*
 * Lists share destinations, each with a display title and an optional brand icon resource.
 */
package drabenor.windows.swing

enum class ExternalShareTarget(val title: String, val iconResource: String? = null) {
    WINDOWS("Другие приложения"),
    CLIPBOARD("Копировать"),
    VK("VK", "brand_vk.png"),
    MAX("MAX", "brand_max.png"),
    TELEGRAM("Telegram", "brand_telegram.png")
}
