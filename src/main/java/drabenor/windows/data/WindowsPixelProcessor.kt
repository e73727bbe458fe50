/*
 * JNA callback through which native code passes a pixel buffer with width, height, stride and a
 * time value.
 */
package drabenor.windows.data

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface WindowsPixelProcessor : Callback {
    fun invoke(data: Pointer, width: Int, height: Int, stride: Int, time: Long)
}
