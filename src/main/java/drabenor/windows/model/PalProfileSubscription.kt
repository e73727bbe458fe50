/*
 * Describes one subscription to a group, channel or blogger, keyed by kind and id.
 */
package drabenor.windows.model

data class PalProfileSubscription(
    val id: String,
    val kind: String,
    val title: String,
    val handle: String = "",
    val avatar: PalAttachment? = null,
    val memberCount: Int = 0
) {
    val key: String get() = "$kind:$id"
    /**
     * Any kind other than group or channel, including unknown ones, gets the blogger label.
     */
    val kindTitle: String get() = when (kind) {
        "group" -> "Чат"
        "channel" -> "Канал"
        else -> "Блогер"
    }
}
