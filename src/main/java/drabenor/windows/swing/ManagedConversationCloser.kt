/*
 * Listener that, after the window closes, closes the members panel from a shared reference, then
 * the subscription.
 */
package drabenor.windows.swing

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlin.jvm.internal.Ref
import drabenor.windows.model.PalUser

/**
 * При закрытии окна беседы закрывает панель участников и подписку.
 */
private class ManagedConversationCloser(
    private val members: Ref.ObjectRef<CommunityPagedPanel<PalUser>?>,
    private val subscription: AutoCloseable,
) : WindowAdapter() {
    override fun windowClosed(event: WindowEvent) {
        // If the reference is still unset, this throws, so neither the panel nor the subscription
        // gets closed.
        val panel = members.element
            ?: throw UninitializedPropertyAccessException("lateinit property members has not been initialized")
        panel.close()
        subscription.close()
    }
}
