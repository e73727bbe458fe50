/*
 * Keeps one cookie string in a Java Preferences node, DPAPI-encrypted for the current Windows user
 * through JNA and Base64-encoded to fit a preference value. save and clear flush after each write,
 * and load reverses both encodings. The public methods are synchronized on the instance.
 */
package drabenor.windows.data

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64
import java.util.prefs.Preferences
import kotlin.text.Charsets

class PalCitySessionVault(
    private val preferences: Preferences = Preferences.userRoot().node(PREFERENCES_NODE)
) {
    @Synchronized
    fun load(): String? {
        return unprotect(preferences.get(COOKIE_KEY, ""))
    }

    @Synchronized
    fun save(cookie: String) {
        // A blank cookie removes the stored entry instead of saving an encrypted blank value.
        if (cookie.isBlank()) {
            clear()
            return
        }

        preferences.put(COOKIE_KEY, protect(cookie))
        preferences.flush()
    }

    @Synchronized
    fun clear() {
        preferences.remove(COOKIE_KEY)
        preferences.flush()
    }

    private fun protect(value: String): String {
        val encrypted = Crypt32Util.cryptProtectData(value.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(encrypted)
    }

    private fun unprotect(encoded: String): String? {
        if (encoded.isBlank()) {
            return null
        }

        // Bad Base64, a failed DPAPI decrypt or a blank decrypted value all give null, the same
        // result as a missing entry.
        return runCatching {
            val decoded = Base64.getDecoder().decode(encoded)
            String(Crypt32Util.cryptUnprotectData(decoded), Charsets.UTF_8)
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private companion object {
        const val PREFERENCES_NODE = "ru/drabenor/windows"
        const val COOKIE_KEY = "palcity_editor_cookie_dpapi_v1"
    }
}
