/*
 * Adapts java.util.prefs nodes onto the shared store by mapping each node to its namespace plus
 * absolute path. For example, the user root "/" becomes "user" and "/support/roster" becomes
 * "user/support/roster". Sync does nothing because the in-memory map is the only copy, while flush
 * rewrites the file.
 */
package drabenor.windows.support

import java.util.prefs.AbstractPreferences

internal class SupportPreferences(
    parent: SupportPreferences?,
    name: String,
    private val store: SupportPreferenceStore,
    private val namespace: String
) : AbstractPreferences(parent, name) {
    private fun path(): String = namespace + absolutePath().trimEnd('/')
    override fun putSpi(key: String, value: String) = store.put(path(), key, value)
    override fun getSpi(key: String): String? = store.get(path(), key)
    override fun removeSpi(key: String) = store.remove(path(), key)
    override fun keysSpi(): Array<String> = store.keys(path())
    override fun childrenNamesSpi(): Array<String> = store.children(path())
    override fun childSpi(name: String): AbstractPreferences = SupportPreferences(this, name, store, namespace)
    override fun removeNodeSpi() = store.removeNode(path())
    override fun syncSpi() = Unit
    override fun flushSpi() = store.persist()
}
