/*
 * Keeps each account's saved stores in java.util.prefs, one child node per account, keyed by store
 * id with a JSON value of name, description and logo URL. Text is cut to 300 or 1,500 characters
 * both when written and when read back. Reading drops entries whose key is not a positive integer,
 * whose JSON fails to parse or whose name is blank, then sorts by lowercased name. Writes flush at
 * once, and a null or blank account id makes reads empty and writes do nothing.
 */
package drabenor.windows.data

import java.security.MessageDigest
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences
import org.json.JSONObject
import drabenor.windows.model.PalStore

internal class StoreFavorites(
    private val preferences: Preferences = Preferences.userRoot()
        .node("ru/drabenor/windows/catalog-favorites")
) {
    data class Entry(
        val id: Int,
        val name: String,
        val description: String,
        val logoUrl: String
    )

    fun items(accountId: String?): List<Entry> {
        val node = account(accountId) ?: return emptyList()
        return node.keys()
            .mapNotNull { key ->
                runCatching {
                    // Returning null here makes mapNotNull skip this key.
                    val id = key.toIntOrNull()?.takeIf { it > 0 } ?: return@runCatching null
                    // Malformed JSON throws inside runCatching, so the entry is skipped rather
                    // than failing the whole list.
                    val item = JSONObject(node.get(key, ""))
                    Entry(
                        id = id,
                        name = item.optString("name").take(300),
                        description = item.optString("description").take(300),
                        logoUrl = item.optString("logoUrl").take(1_500)
                    ).takeIf { it.name.isNotBlank() }
                }.getOrNull()
            }
            .sortedBy { it.name.lowercase() }
    }

    fun set(accountId: String?, store: PalStore, saved: Boolean) {
        val node = account(accountId) ?: return
        // This check comes after the account lookup, so a blank account returns quietly even for a
        // bad id.
        require(store.id > 0)
        if (saved) node.put(
            store.id.toString(),
            JSONObject()
                .put("name", store.name.take(300))
                .put("description", store.description.take(300))
                .put("logoUrl", store.logoUrl.take(1_500))
                .toString()
        )
        else node.remove(store.id.toString())
        node.flush()
    }

    @Throws(BackingStoreException::class)
    fun remove(accountId: String?, storeId: Int) {
        // Set rejects non-positive ids, so none can be stored and there is nothing to remove.
        if (storeId <= 0) return
        account(accountId)?.let {
            it.remove(storeId.toString())
            it.flush()
        }
    }

    // Each account gets its own child node, named by the hex SHA-256 of the account id.
    private fun account(accountId: String?): Preferences? {
        if (accountId.isNullOrBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two hex digits, so the 32-byte digest gives
        // a 64-character name, within the 80-character limit for preference node names.
        val key = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return preferences.node(key)
    }
}
