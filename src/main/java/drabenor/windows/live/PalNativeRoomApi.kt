/*
 * Declares a JNA binding to a native live-room bridge. pal_live_create returns a handle, or null,
 * and that handle is taken by every connect, media, push and destroy call. The callback and
 * context are supplied at creation.
 */
package drabenor.windows.live

import com.sun.jna.Library
import com.sun.jna.Pointer

internal interface PalNativeRoomApi : Library {
    fun pal_live_bridge_abi_version(): Int
    fun pal_live_bridge_sdk_version(): String
    fun pal_live_create(callback: PalNativeRoomCallback, context: Pointer?): Pointer?
    fun pal_live_connect(
        handle: Pointer,
        endpoint: String,
        token: String,
        audio: Int,
        video: Int,
    ): Int
    fun pal_live_set_media(
        handle: Pointer,
        microphone: Int,
        camera: Int,
        background: Int,
    ): Int
    fun pal_live_push_microphone_pcm16(
        handle: Pointer,
        samples: ShortArray,
        rate: Int,
        channels: Int,
        frames: Int,
    ): Int
    fun pal_live_push_background_pcm16(
        handle: Pointer,
        samples: ShortArray,
        rate: Int,
        channels: Int,
        frames: Int,
    ): Int
    /**
     * I420 keeps Y at full size and U and V at half width and half height, each with its own row
     * stride.
     */
    fun pal_live_push_video_i420(
        handle: Pointer,
        y: ByteArray,
        strideY: Int,
        u: ByteArray,
        strideU: Int,
        v: ByteArray,
        strideV: Int,
        width: Int,
        height: Int,
        timestampUs: Long,
        rotation: Int,
    ): Int
    fun pal_live_destroy(handle: Pointer)
}
