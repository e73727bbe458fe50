/*
 * Keeps the accepted moderation policy's sequence and digest in the current user's Java
 * preferences node. The node is opened on first use, and missing values read as 0 and an empty
 * string.
 */
package drabenor.windows.data

import java.util.prefs.Preferences

internal object DesktopModerationPolicyPreferences : DesktopModerationPolicyState {
    private val preferences by lazy { Preferences.userRoot().node("ru/drabenor/moderation-policy") }
    override fun acceptedSequence(): Long = preferences.getLong("accepted_sequence", 0L)
    override fun acceptedDigest(): String = preferences.get("accepted_digest", "") ?: ""
    override fun save(sequence: Long, digest: String) {
        preferences.putLong("accepted_sequence", sequence)
        preferences.put("accepted_digest", digest)
    }
}
