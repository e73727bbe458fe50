/*
 * Decides whether a desktop notification is presented and signalled for the current account. A
 * notification passes only once per id, only when it is not quiet, and only when the signal
 * accepts notifications; changing or clearing the account resets the seen ids and closes the
 * signal.
 */
package drabenor.windows.swing

import java.util.LinkedHashSet
import drabenor.windows.state.DesktopNotification

internal class DesktopNotificationAttention(
    private val signal: DesktopNotificationSignal = WindowsMessageSignal()
) : AutoCloseable {
    private var account: String? = null
    private val seen = LinkedHashSet<String>()

    fun retainAccount(value: String?) {
        if (account == value) return
        account = value
        seen.clear()
        signal.close()
    }

    fun show(
        notification: DesktopNotification,
        present: () -> Unit
    ): Boolean {
        if (account == null) return false
        if (notification.quiet || !seen.add(notification.id)) return false
        // Drops the oldest ids first, so at most 2048 are kept.
        while (seen.size > 2048) seen.remove(seen.first())
        // Ids are recorded before this check, so a rejected notification is never retried.
        if (!runCatching { signal.acceptsNotifications() }.getOrDefault(false)) {
            return false
        }
        present()
        runCatching { signal.play() }
        return true
    }

    override fun close() {
        account = null
        seen.clear()
        signal.close()
    }
}
