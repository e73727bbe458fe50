/*
 * Controls a running room: setMedia switches local microphone, camera and background audio, the
 * push methods feed outgoing audio and camera frames and return a Boolean, and close ends the
 * room.
 */
package drabenor.windows.live

import dev.onvoid.webrtc.media.video.VideoFrame
import java.nio.ByteBuffer

interface PalNativeRoomHandle : AutoCloseable {
    fun setMedia(microphone: Boolean, camera: Boolean, backgroundAudio: Boolean): Boolean
    fun pushMicrophone(samples: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int): Boolean
    fun pushBackground(pcm: ByteArray, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int): Boolean
    fun pushVideo(frame: VideoFrame): Boolean
}
