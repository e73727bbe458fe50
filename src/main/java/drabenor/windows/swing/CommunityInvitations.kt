package drabenor.windows.swing

import java.util.concurrent.CancellationException

import javax.swing.JButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import drabenor.windows.data.WindowsMessageShare

/**
 * Callers pass a `current` check so a late result never touches a dialog that has since closed or
 * moved on.
 */
private suspend fun showManagedInviteQrShare(
    current: () -> Boolean,
    shell: SecondaryDialog,
    status: ContentBodyText,
    share: JButton,
    url: String,
    title: String
) {
    try {
        val step = withContext(Dispatchers.IO) {
            conversationInvitationShareStep(url, title)
        }
        if (current()) WindowsMessageShare().open(shell.dialog, step) { }
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation is not treated as a failure by the catch below.
        throw cancelled
    } catch (_: Exception) {
        if (current()) status.text = "Не удалось подготовить QR-код"
    } finally {
        if (current()) share.isEnabled = true
    }
}
