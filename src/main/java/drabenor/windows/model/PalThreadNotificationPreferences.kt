/*
 * Caches thread notification modes by conversation and root for a single account, and evicts the
 * least recently used entries once the count passes capacity.
 */
package drabenor.windows.model

class PalThreadNotificationPreferences(
    private val capacity: Int = 512
) {
    private var accountId: String? = null
    /**
     * Access order makes each get move its entry to the end, including the lookup in remember, so
     * keys.first() is the least recently used.
     */
    private val values = LinkedHashMap<Pair<String, String>, Preference>(16, 0.75f, true)

    fun clear() {
        accountId = null
        values.clear()
    }

    fun remember(
        account: String,
        conversationId: String,
        rootId: String,
        mode: String,
        updatedAt: String
    ) {
        // Unknown mode strings are dropped before the account check, so they never clear the
        // cache.
        if (PalThreadNotificationMode.entries.none { it.wire == mode }) return
        if (this.accountId != account) {
            clear()
            this.accountId = account
        }
        val key = conversationId to rootId
        val current = values[key]
        // Timestamps compare as strings, and an equal timestamp still overwrites.
        if (current != null && current.updatedAt > updatedAt) return
        values[key] = Preference(
            mode = PalThreadNotificationMode.fromWire(mode),
            updatedAt = updatedAt
        )
        // A capacity of zero or below still keeps one entry.
        while (values.size > capacity.coerceAtLeast(1)) {
            val oldest = values.keys.first()
            values.remove(oldest)
        }
    }

    fun mode(account: String?, conversationId: String, rootId: String): PalThreadNotificationMode? {
        return if (accountId == account) {
            values[conversationId to rootId]?.mode
        } else null
    }

    private data class Preference(
        val mode: PalThreadNotificationMode,
        val updatedAt: String
    )
}
