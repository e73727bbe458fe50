/*
 * Loads and saves DesktopNotificationPreferences in a user Preferences node, one boolean key per
 * field. Every missing key reads as true, so a fresh profile matches the data class defaults.
 */
package drabenor.windows.swing

import java.util.prefs.Preferences

object DesktopNotificationSettings {
    private const val PREFERENCES_NODE = "ru/drabenor/windows"
    private val preferences = Preferences.userRoot().node(PREFERENCES_NODE)

    fun load(): DesktopNotificationPreferences =
        DesktopNotificationPreferences(
            enabled = preferences.getBoolean("notifications.enabled", true),
            messages = preferences.getBoolean("notifications.messages", true),
            calls = preferences.getBoolean("notifications.calls", true),
            mail = preferences.getBoolean("notifications.mail", true),
            channels = preferences.getBoolean("notifications.channels", true),
            moderation = preferences.getBoolean("notifications.moderation", true),
            showPreview = preferences.getBoolean("notifications.preview", true)
        )

    fun save(value: DesktopNotificationPreferences) {
        preferences.putBoolean("notifications.enabled", value.enabled)
        preferences.putBoolean("notifications.messages", value.messages)
        preferences.putBoolean("notifications.calls", value.calls)
        preferences.putBoolean("notifications.mail", value.mail)
        preferences.putBoolean("notifications.channels", value.channels)
        preferences.putBoolean("notifications.moderation", value.moderation)
        preferences.putBoolean("notifications.preview", value.showPreview)
        // flush writes the values to the backing store right away and can throw
        // BackingStoreException.
        preferences.flush()
    }
}
