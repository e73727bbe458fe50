/*
 * Exposes a SupportPreferenceStore as a read-only java.util.prefs tree. Each node maps its
 * absolute path to a store path prefixed with "user", and reads and child listings go to the
 * store. Every write or node removal fails with SOURCE_READ_ONLY.
 */
package drabenor.windows.support

import java.util.prefs.AbstractPreferences

class AssistantReadOnlyPreferences(
    parent: AssistantReadOnlyPreferences?,
    name: String,
    private val store: SupportPreferenceStore,
) : AbstractPreferences(parent, name) {
    /**
     * The root's path "/" becomes "user", and node "/support/roster" becomes
     * "user/support/roster".
     */
    private fun path(): String = "user" + absolutePath().trimEnd('/')
    override fun getSpi(key: String): String? = store.get(path(), key)
    override fun keysSpi(): Array<String> = store.keys(path())
    override fun childrenNamesSpi(): Array<String> = store.children(path())
    override fun childSpi(name: String): AbstractPreferences = AssistantReadOnlyPreferences(this, name, store)
    override fun putSpi(key: String, value: String) { throw SupportAssistantFailure("SOURCE_READ_ONLY") }
    override fun removeSpi(key: String) { throw SupportAssistantFailure("SOURCE_READ_ONLY") }
    override fun removeNodeSpi() { throw SupportAssistantFailure("SOURCE_READ_ONLY") }
    override fun syncSpi() = Unit
    override fun flushSpi() = Unit
}
