/*
 * Records a voice message into a file, then keeps or discards it.
 */
package drabenor.windows.swing

import java.io.File

interface VoiceRecorder {
    fun start(): File
    fun stop(): File?
    fun cancel()
}
