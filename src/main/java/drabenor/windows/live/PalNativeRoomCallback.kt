/*
 * JNA callback through which native room code reports events: a type code, participant identity
 * and name, a data pointer with size, media geometry and format, flags and a message.
 */
package drabenor.windows.live

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface PalNativeRoomCallback : Callback {
    fun invoke(
        context: Pointer?,
        type: Int,
        identity: String?,
        name: String?,
        data: Pointer?,
        size: Int,
        width: Int,
        height: Int,
        rotation: Int,
        rate: Int,
        channels: Int,
        frames: Int,
        flags: Int,
        message: String?,
    )
}
