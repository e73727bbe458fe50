/*
 * Keeps the account roster and each account's signature settings in java.util.prefs Preferences as
 * JSON strings. The roster is read once at construction into a cached list, and add and remove
 * write the new list, flush, then replace the cache. Settings live in a child node keyed by
 * handle, and saving them requires the account to be in the current roster.
 */
package drabenor.windows.support

import org.json.JSONArray
import org.json.JSONObject
import java.util.prefs.Preferences

class SupportAccountStore(private val preferences: Preferences) {
    private var roster = readRoster()

    fun accounts(): List<SupportAccount> = roster.toList()

    /**
     * A missing key falls back to the three built-in accounts; malformed JSON, an invalid handle
     * or a duplicate handle all become IllegalStateException, so construction fails instead of
     * replacing stored data.
     */
    private fun readRoster(): List<SupportAccount> = preferences.get(ACCOUNTS_KEY, null)?.let { raw ->
        try {
            JSONArray(raw).let { array -> (0 until array.length()).map { SupportAccount.from(array.getString(it)) } }
                .also { require(it.distinct().size == it.size) }
        } catch (_: Exception) {
            throw IllegalStateException("Не удалось прочитать список аккаунтов. Сохранённые данные не изменены.")
        }
    } ?: SupportAccount.entries

    fun add(account: SupportAccount) {
        require(!roster.contains(account)) { "Этот аккаунт уже добавлен" }
        saveRoster(roster + account)
    }

    fun remove(account: SupportAccount) {
        require(roster.contains(account)) { "Аккаунт уже удалён из ТехПоддержки" }
        saveRoster(roster - account)
    }

    /**
     * A payload over 8192 characters is rejected before writing; the cache is replaced only after
     * put and flush return, so a failed flush leaves the in-memory roster unchanged.
     */
    private fun saveRoster(value: List<SupportAccount>) {
        val payload = JSONArray(value.map { it.handle }).toString()
        require(payload.length <= 8_192) { "Список аккаунтов слишком большой" }
        preferences.put(ACCOUNTS_KEY, payload).also { preferences.flush() }
        roster = value
    }

    /**
     * A missing entry yields the default (disabled, empty); a stored entry must have both keys or
     * reading throws.
     */
    fun settings(account: SupportAccount): SupportAccountSettings = preferences.node(SETTINGS_NODE)
        .get(account.handle, null)?.let { raw ->
            try {
                JSONObject(raw).let {
                    SupportAccountSettings(
                        signatureEnabled = it.getBoolean("enabled"),
                        signature = it.getString("signature")
                    )
                }
            } catch (_: Exception) {
                throw IllegalStateException("Не удалось прочитать автоподпись аккаунта")
            }
        } ?: SupportAccountSettings()

    fun saveSettings(account: SupportAccount, value: SupportAccountSettings) {
        require(roster.contains(account)) { "Аккаунт больше не подключён к ТехПоддержке" }
        require(value.signature.length <= 500) { "В автоподписи должно быть не более 500 символов" }
        // An enabled signature needs non-whitespace text, while a disabled one may be blank.
        require(!value.signatureEnabled || value.signature.isNotBlank()) { "Введите текст автоподписи" }
        preferences.node(SETTINGS_NODE)
            .put(
                account.handle,
                JSONObject()
                    .put("enabled", value.signatureEnabled)
                    .put("signature", value.signature)
                    .toString()
            )
        preferences.flush()
    }

    private companion object {
        const val ACCOUNTS_KEY = "accounts_v1"
        const val SETTINGS_NODE = "settings"
    }
}
