/*
 * JNA maps each method to a native function by name. A handle from pal_media_open feeds poll,
 * command and set_processor, then close.
 */
package drabenor.windows.data

import com.sun.jna.Library

// Windows binding מול ממשק native.

interface WindowsMediaApi : Library {
    fun pal_media_open(request: String): Long

    fun pal_media_poll(handle: Long, output: ByteArray, capacity: Int): Int

    fun pal_media_command(handle: Long, command: String)

    fun pal_media_close(handle: Long)

    fun pal_media_set_processor(handle: Long, processor: WindowsPixelProcessor)
}
