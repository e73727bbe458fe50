/*
 * Opens one protected store at DRABENOR_SUPPORT_HOME/preferences.dpapi and serves both roots from
 * it, with the "user" and "system" prefixes keeping their nodes apart. Construction throws if the
 * variable is missing.
 */
package drabenor.windows.support

import java.io.File
import java.util.prefs.Preferences
import java.util.prefs.PreferencesFactory

class SupportPreferencesFactory : PreferencesFactory {
    private val store = SupportPreferenceStore(
        File(requireNotNull(System.getenv("DRABENOR_SUPPORT_HOME")), "preferences.dpapi")
    )
    private val user = SupportPreferences(null, "", store, "user")
    private val system = SupportPreferences(null, "", store, "system")

    override fun userRoot(): Preferences = user
    override fun systemRoot(): Preferences = system
}
