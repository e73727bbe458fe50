/*
 * Receives WebRTC video frames, drops those arriving too fast, converts the rest to ARGB images
 * and paints the latest one scaled and rotated. onVideoFrame hands each frame to renderFrame and
 * releases the native frame afterwards. renderFrame publishes the image and rotation through
 * volatile fields, then schedules a repaint on the Swing thread. setBufferedFrame and clearFrame
 * write the same two fields directly, and paintComponent reads them to draw.
 */
package drabenor.windows.swing

import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoFrameBuffer
import dev.onvoid.webrtc.media.video.VideoTrackSink

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.util.concurrent.atomic.AtomicLong

import javax.swing.JPanel
import javax.swing.SwingUtilities

import kotlin.math.max

/**
 * A lightweight Swing renderer for WebRTC video frames.
 *
 * The native WebRTC frame is released right after the conversion.
 */
class DesktopVideoPanel : JPanel(), VideoTrackSink {
    /**
     * Latest converted image, written off the Swing thread and read by paintComponent; null paints
     * only the background.
     */
    @Volatile
    private var frameImage: BufferedImage? = null

    @Volatile
    private var frameRotation = 0

    private val lastAcceptedFrameNanos = AtomicLong(0L)

    init {
        isOpaque = true
        background = Color(0x101722)
    }

    override fun onVideoFrame(frame: VideoFrame) {
        try {
            renderFrame(frame)
        } finally {
            // Runs in finally so native memory is freed even when the frame is dropped or
            // conversion throws.
            frame.release()
        }
    }

    private fun renderFrame(frame: VideoFrame) {
        val now = System.nanoTime()
        // Drop frames that arrive faster than the minimum interval.
        while (true) {
            val last = lastAcceptedFrameNanos.get()
            // At 66 ms per accepted frame this caps rendering near 15 frames per second.
            if (now - last < MIN_FRAME_INTERVAL_NANOS) return
            // If another thread changed the stamp between get and compareAndSet, the loop rereads
            // it, so only one thread claims each interval.
            if (lastAcceptedFrameNanos.compareAndSet(last, now)) break
        }

        // A failed conversion drops the frame silently and the previous image stays on screen.
        val image = runCatching { convertFrame(frame.buffer) }.getOrNull() ?: return
        frameImage = image
        // Also normalizes negative angles: -90 gives ((-90 % 360) + 360) % 360 = 270.
        frameRotation = ((frame.rotation % 360) + 360) % 360
        SwingUtilities.invokeLater { repaint() }
    }

    fun clearFrame() {
        frameImage = null
        frameRotation = 0
        repaint()
    }

    fun setBufferedFrame(image: BufferedImage, rotation: Int = 0) {
        frameImage = image
        frameRotation = ((rotation % 360) + 360) % 360
        if (SwingUtilities.isEventDispatchThread()) repaint() else SwingUtilities.invokeLater { repaint() }
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        val image = frameImage ?: return
        val g2 = graphics.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g2.clipRect(0, 0, width, height)
            val rotated = frameRotation == 90 || frameRotation == 270
            val sourceWidth = if (rotated) image.height else image.width
            val sourceHeight = if (rotated) image.width else image.height
            // The larger ratio makes the image cover the panel and the clip cuts the overflow: a
            // 400x300 panel with a 640x360 frame gives max(0.625, 0.833) = 0.833, drawn 533x300
            // with the sides cropped.
            val scale = max(width.toDouble() / sourceWidth, height.toDouble() / sourceHeight)
            g2.translate(width / 2.0, height / 2.0)
            g2.rotate(Math.toRadians(frameRotation.toDouble()))
            g2.scale(scale, scale)
            // Drawing at minus half the size centres the image on the translated origin.
            g2.drawImage(image, -image.width / 2, -image.height / 2, null)
        } finally {
            g2.dispose()
        }
    }

    private fun convertFrame(source: VideoFrameBuffer): BufferedImage {
        // Wide frames are downscaled to 640 pixels keeping aspect: 1280x720 gives height 720 * 640
        // / 1280 = 360, never below 2.
        val preview = if (source.width > MAX_FRAME_WIDTH) {
            val height = ((source.height.toLong() * MAX_FRAME_WIDTH) / source.width).coerceAtLeast(2L).toInt()
            source.cropAndScale(0, 0, source.width, source.height, MAX_FRAME_WIDTH, height)
        } else {
            source
        }
        val i420 = preview.toI420()
        try {
            val width = i420.width
            val height = i420.height
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val pixels = (image.raster.dataBuffer as DataBufferInt).data
            val y = i420.dataY
            val u = i420.dataU
            val v = i420.dataV
            var destination = 0
            // BT.601 limited-range YUV to RGB.
            for (row in 0 until height) {
                val yRow = row * i420.strideY
                // Chroma is subsampled by two both ways, so each 2x2 block of luma pixels shares
                // one U and V sample.
                val uRow = (row / 2) * i420.strideU
                val vRow = (row / 2) * i420.strideV
                for (column in 0 until width) {
                    val yValue = (y.get(yRow + column).toInt() and 0xFF) - 16
                    val uValue = (u.get(uRow + column / 2).toInt() and 0xFF) - 128
                    val vValue = (v.get(vRow + column / 2).toInt() and 0xFF) - 128
                    // Luma below 16 clamps to 0; Y = 235 with U = V = 128 gives (298 * 219 + 128)
                    // shr 8 = 255 per channel, white.
                    val yClamped = max(0, yValue)
                    val red = ((298 * yClamped + 409 * vValue + 128) shr 8).coerceIn(0, 255)
                    val green = ((298 * yClamped - 100 * uValue - 208 * vValue + 128) shr 8).coerceIn(0, 255)
                    val blue = ((298 * yClamped + 516 * uValue + 128) shr 8).coerceIn(0, 255)
                    pixels[destination++] = (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
                }
            }
            return image
        } finally {
            // Releases only buffers this method created; the source belongs to the frame that
            // onVideoFrame releases.
            if (i420 !== preview) i420.release()
            if (preview !== source) preview.release()
        }
    }

    private companion object {
        const val MAX_FRAME_WIDTH = 640
        const val MIN_FRAME_INTERVAL_NANOS = 66_000_000L
    }
}
