/*
 * Declares a closeable player whose play takes a callback and returns a Boolean.
 */
package drabenor.windows.calls

internal interface DesktopWarningAudio : AutoCloseable {
    fun play(started: () -> Unit): Boolean
}
