/*
 * Holds the notification switches; enabled gates every category, and allows maps a kind to its
 * switch, with unknown kinds following messages.
 */
package drabenor.windows.swing

data class DesktopNotificationPreferences(
    val enabled: Boolean = true,
    val messages: Boolean = true,
    val calls: Boolean = true,
    val mail: Boolean = true,
    val channels: Boolean = true,
    val moderation: Boolean = true,
    val showPreview: Boolean = true
) {
    val allowsCalls: Boolean get() = enabled && calls

    fun allows(kind: String): Boolean = enabled && when (kind) {
        "moderation" -> moderation
        "mail" -> mail
        "channel" -> channels
        else -> messages
    }
}
