/*
 * Keeps at most two saved desktop sign-ins (user id, handle, display name, token) and which one is
 * active, as one JSON document that is DPAPI-encrypted, Base64-encoded and stored under a single
 * Preferences key. Every public method is synchronized and works on a cached SessionVaultState,
 * which state() loads from preferences on first use. Every change goes through writeState, which
 * rewrites the whole list, deletes the older single-token key, flushes and then replaces the
 * cache. When acceptedHandle is set, only accounts with that handle are saved or read back. Stored
 * data that cannot be decrypted or parsed raises SessionVaultReadException instead of being
 * treated as empty.
 */
package drabenor.windows.data

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64
import java.util.prefs.Preferences
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalSession

internal class SessionVault(
    private val preferences: Preferences =
        Preferences.userRoot().node(PREFERENCES_NODE),
    private val acceptedHandle: String? = null,
) {
    /**
     * Null until the first state() call. After that it holds whatever writeState or clear last
     * set, so later reads skip preferences.
     */
    private var cachedState: SessionVaultState? = null

    @Synchronized
    fun loadToken(): String? {
        val state = state()
        // Tries the active account's token first, then the last saved account's token. The older
        // single-token key is used only when no accounts are stored.
        return state.accounts.firstOrNull { it.userId == state.activeUserId }?.token
            ?: state.accounts.lastOrNull()?.token
            ?: loadLegacyToken()
    }

    @Synchronized
    fun accountSummaries(): List<SavedDesktopAccount> =
        state().accounts.map { SavedDesktopAccount(it.userId, it.handle, it.displayName) }

    @Synchronized
    fun activeAccountSummary(): SavedDesktopAccount? {
        val state = state()
        // Uses the same choice as loadToken but has no fallback to the older single-token key, so
        // it returns null when the list is empty.
        val active = state.accounts.firstOrNull { it.userId == state.activeUserId }
            ?: state.accounts.lastOrNull()
        return active?.let { SavedDesktopAccount(it.userId, it.handle, it.displayName) }
    }

    @Synchronized
    fun tokenFor(userId: String): String? =
        state().accounts.firstOrNull { it.userId == userId }?.token

    @Synchronized
    fun saveSession(session: PalSession) {
        // The handle is checked before state() runs, so a wrong account fails without reading or
        // writing anything.
        acceptedHandle?.let { account ->
            require(session.user.handle.equals(account, ignoreCase = true)) {
                "Для этого подключения нужен аккаунт @$account"
            }
        }
        val state = state()
        acceptedHandle?.let {
            // The first official account seen is pinned by id
            val existing = preferences.get("support_account_binding", "")
            // Neither clear nor removeAccount deletes this binding, so the pinned id still applies
            // after every account has been removed.
            require(existing.isBlank() || existing == session.user.id) {
                "Идентификатор официального аккаунта изменился"
            }
            if (existing.isBlank()) {
                preferences.put("support_account_binding", session.user.id)
            }
        }
        val alreadySaved = state.accounts.any { it.userId == session.user.id }
        // Saving a user who is already stored is always allowed, but a new user needs a free slot.
        // With A and B saved, saving A passes and saving C throws IllegalStateException.
        check(alreadySaved || state.accounts.size < MAX_DESKTOP_SAVED_ACCOUNTS) {
            "На этом компьютере уже сохранены два аккаунта"
        }
        // The old entry is dropped and the new one is appended, so the list is ordered by last
        // save. For example, [A, B] becomes [B, A] when A is saved again, which is why
        // lastOrNull() means the most recent save.
        val next = state.accounts.filterNot { it.userId == session.user.id } +
            StoredDesktopAccount(
                session.user.id,
                session.user.handle,
                session.user.displayName,
                session.token,
            )
        writeState(SessionVaultState(session.user.id, next))
    }

    @Synchronized
    fun activate(userId: String): Boolean {
        val state = state()
        // An unknown id returns false without writing anything.
        if (state.accounts.none { it.userId == userId }) return false
        writeState(state.copy(activeUserId = userId))
        return true
    }

    @Synchronized
    fun removeAccount(userId: String) {
        val state = state()
        val accounts = state.accounts.filterNot { it.userId == userId }
        // If the removed account was active, the last remaining account becomes active. An empty
        // result leaves it null, and writeState then deletes the stored key.
        val activeUserId = state.activeUserId.takeIf { active -> accounts.any { it.userId == active } }
            ?: accounts.lastOrNull()?.userId
        writeState(SessionVaultState(activeUserId, accounts))
    }

    @Synchronized
    fun removeActiveAccount() {
        val state = state()
        // With no active id and no accounts, only the older single-token key is cleared.
        val activeUserId = state.activeUserId ?: state.accounts.lastOrNull()?.userId
        if (activeUserId == null) {
            preferences.remove(LEGACY_TOKEN_KEY)
            preferences.flush()
        } else {
            removeAccount(activeUserId)
        }
    }

    @Synchronized
    fun hasToken(): Boolean =
        preferences.get(ACCOUNTS_KEY, "").isNotBlank() ||
            preferences.get(LEGACY_TOKEN_KEY, "").isNotBlank()

    @Synchronized
    fun clear() {
        preferences.remove(ACCOUNTS_KEY)
        preferences.remove(LEGACY_TOKEN_KEY)
        preferences.flush()
        // The cache is set to an empty state so that later reads do not go back to preferences.
        cachedState = SessionVaultState()
    }

    private fun state(): SessionVaultState =
        cachedState ?: readState().also { cachedState = it }

    private fun readState(): SessionVaultState {
        val encoded = preferences.get(ACCOUNTS_KEY, "")
        // A missing or blank value gives an empty state, but a value that fails to decrypt throws.
        val decoded = unprotect(encoded) ?: return SessionVaultState()
        return runCatching {
            val root = JSONObject(decoded)
            val source = root.optJSONArray("accounts") ?: JSONArray()
            // An entry is kept only if its id and token are non-blank, its id has not appeared
            // earlier in the list, and its handle matches acceptedHandle when that is set.
            // takeLast then keeps the newest entries, so valid A, B, C load as [B, C].
            val accounts = buildList<StoredDesktopAccount> {
                for (index in 0 until source.length()) {
                    val item = source.optJSONObject(index) ?: continue
                    val userId = item.optString("userId").trim()
                    val token = item.optString("token")
                    if (userId.isNotBlank() && token.isNotBlank() &&
                        none { it.userId == userId } &&
                        (acceptedHandle == null || item.optString("handle").equals(acceptedHandle, ignoreCase = true))
                    ) {
                        add(
                            StoredDesktopAccount(
                                userId = userId,
                                handle = item.optString("handle"),
                                displayName = item.optString("displayName"),
                                token = token,
                            ),
                        )
                    }
                }
            }.takeLast(MAX_DESKTOP_SAVED_ACCOUNTS)
            // The stored active id is used only if it survived filtering. Otherwise the last kept
            // account becomes active.
            val active = root.optString("activeUserId").takeIf { id -> accounts.any { it.userId == id } }
                ?: accounts.lastOrNull()?.userId
            SessionVaultState(active, accounts)
        }.getOrElse {
            throw SessionVaultReadException()
        }
    }

    private fun writeState(state: SessionVaultState) {
        // An empty list deletes the key rather than storing an empty JSON document.
        if (state.accounts.isEmpty()) {
            preferences.remove(ACCOUNTS_KEY)
        } else {
            val accounts = JSONArray()
            state.accounts.forEach { account ->
                accounts.put(
                    JSONObject()
                        .put("userId", account.userId)
                        .put("handle", account.handle)
                        .put("displayName", account.displayName)
                        .put("token", account.token),
                )
            }
            val payload = JSONObject()
                .put("activeUserId", state.activeUserId ?: JSONObject.NULL)
                .put("accounts", accounts)
                .toString()
            preferences.put(ACCOUNTS_KEY, payload.protect())
        }
        // Every write deletes the older single-token key, so loadLegacyToken returns null after
        // any save or removal.
        preferences.remove(LEGACY_TOKEN_KEY)
        preferences.flush()
        // The cache is updated only after flush returns, so if flush throws, the cache keeps the
        // previous state.
        cachedState = state
    }

    private fun loadLegacyToken(): String? =
        unprotect(preferences.get(LEGACY_TOKEN_KEY, ""))

    // Encrypts with Windows DPAPI for the current user
    private fun String.protect(): String {
        val encrypted = Crypt32Util.cryptProtectData(toByteArray(Charsets.UTF_8))
        // The encrypted bytes are Base64-encoded so they fit in a string preference value.
        return Base64.getEncoder().encodeToString(encrypted)
    }

    private fun unprotect(encoded: String): String? {
        if (encoded.isBlank()) return null
        return runCatching {
            val encrypted = Base64.getDecoder().decode(encoded)
            val decrypted = Crypt32Util.cryptUnprotectData(encrypted)
            // Decrypted text that is blank also counts as a failure.
            decrypted.toString(Charsets.UTF_8).also { require(it.isNotBlank()) }
        }.getOrElse {
            // Base64, DPAPI and blank-text failures all become the same exception.
            throw SessionVaultReadException()
        }
    }

    private companion object {
        const val PREFERENCES_NODE = "ru/drabenor/windows"

        /**
         * The older key holds a single encrypted token, and the newer key holds the encrypted
         * account list.
         */
        const val LEGACY_TOKEN_KEY = "session_token_dpapi_v1"
        const val ACCOUNTS_KEY = "saved_sessions_dpapi_v2"
    }
}
