/*
 * Saves a session through SessionVault into a private Preferences node, then checks three things:
 * the stored Base64 value does not contain the token as plain bytes, a fresh vault reads the token
 * and account back, and a stored value with one byte changed makes reading fail.
 */
package drabenor.windows.data

import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser
import java.util.Base64
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

// SessionVault through the real Crypt32Util path, with the DPAPI stand-in (stubs/dpapi) loaded by JNA.
class SessionVaultDpapiTest {
    /**
     * Each test instance gets a node with a random UUID in its name, so runs never share saved
     * sessions; removeNode deletes it after each test.
     */
    private val preferences = Preferences.userRoot().node("drabenor-test/session-vault-${UUID.randomUUID()}")

    @AfterTest
    fun removeNode() = preferences.removeNode()

    @Test
    fun `a saved session reads back and a changed stored value is refused`() {
        SessionVault(preferences).saveSession(PalSession("token-1", PalUser("u-1", "anna", "Anna")))
        val stored = preferences.get("saved_sessions_dpapi_v2", "")
        // ISO-8859-1 maps every byte to exactly one char, so any byte sequence can be searched for
        // the token text without decoding errors.
        assertFalse(String(Base64.getDecoder().decode(stored), Charsets.ISO_8859_1).contains("token-1"))

        val reopened = SessionVault(preferences)
        assertEquals("token-1", reopened.loadToken())
        assertEquals(SavedDesktopAccount("u-1", "anna", "Anna"), reopened.activeAccountSummary())

        // Increments the middle byte in place; for a 100-byte value that is index 50.
        val changed = Base64.getDecoder().decode(stored).also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        preferences.put("saved_sessions_dpapi_v2", Base64.getEncoder().encodeToString(changed))
        // A new vault must throw SessionVaultReadException for the altered value, not return a
        // token or null.
        assertFailsWith<SessionVaultReadException> { SessionVault(preferences).loadToken() }
    }
}
