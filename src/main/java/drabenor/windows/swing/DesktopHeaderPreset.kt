/*
 * Lists the header backdrop presets, each pairing a lowercase key string with a Russian title;
 * NONE stands for no backdrop and CUSTOM for a user-defined one.
 */
package drabenor.windows.swing

enum class DesktopHeaderPreset(
    val storageValue: String,
    val title: String
) {
    NONE("none", "Без подложки"),
    SKY("sky", "Небо"),
    MINT("mint", "Мята"),
    LILAC("lilac", "Сирень"),
    SUNSET("sunset", "Закат"),
    GOLD("gold", "Золото"),
    SILVER("silver", "Серебро"),
    EMERALD("emerald", "Изумруд"),
    DIAMOND("diamond", "Бриллиант"),
    SAPPHIRE("sapphire", "Сапфир"),
    RUBY("ruby", "Рубин"),
    AMETHYST("amethyst", "Аметист"),
    PLATINUM("platinum", "Платина"),
    CUSTOM("custom", "Своя");
}
