/*
 * Closable notification signal that reports acceptance and plays, closing as a no-op by default.
 */
package drabenor.windows.swing

interface DesktopNotificationSignal : AutoCloseable {
    fun acceptsNotifications(): Boolean

    fun play(): Boolean

    override fun close() = Unit
}
