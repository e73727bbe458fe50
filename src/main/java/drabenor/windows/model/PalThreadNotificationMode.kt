/*
 * Maps thread notification modes to wire strings and Russian display labels.
 */
package drabenor.windows.model

enum class PalThreadNotificationMode(val wire: String, val label: String) {
    ALL("all", "Все сообщения"),
    MENTIONS("mentions", "Только упоминания"),
    MUTED("muted", "Отключены");

    companion object {
        /**
         * Unknown or null wire values fall back to MENTIONS.
         */
        fun fromWire(value: String?): PalThreadNotificationMode =
            entries.firstOrNull { it.wire == value } ?: MENTIONS
    }
}
