/*
 * Processes camera frames on the way to the outgoing source. onVideoFrame reads the enabled flag
 * and the style together under lock. process converts the I420 buffer to ARGB ints, optionally
 * composites a cached copy of the background scaled to the frame, lets the renderer apply the
 * style, and converts the result into a newly allocated I420 frame that onVideoFrame releases
 * after pushing. load, setEnabled and setVideoStyle change state under the same lock, and close
 * stops frame handling and drops the image and its cache.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import drabenor.windows.model.PalVideoStyle

/**
 * Sits between the raw camera track and the sent track: each camera frame gets the virtual
 * background (when enabled) and the video style, and is pushed into output. A frame that cannot
 * be processed is passed on unchanged and the failure is reported once through onError.
 */
internal class DesktopVirtualBackgroundProcessor(
    private val output: CustomVideoSource,
    private val onError: (String) -> Unit,
) : VideoTrackSink, AutoCloseable {
    /**
     * Guards background, the scaled cache and its size, enabled, style and reported; the renderer
     * and closed are outside it.
     */
    private val lock = Any()
    private val renderer = DesktopVideoStyleRenderer()
    private var background: BufferedImage? = null
    /**
     * Null makes the next background frame rescale from background.
     */
    private var scaledBackground: IntArray? = null
    /**
     * Frame size the cache was built for, width in the high 32 bits and height in the low; 0
     * matches no frame that process accepts.
     */
    private var scaledSize = 0L
    private var enabled = false
    private var style = PalVideoStyle()
    /**
     * Set by the first failure so onError fires once; load clears it.
     */
    private var reported = false

    /**
     * Volatile so a close from another thread is seen by the frame callback without taking the
     * lock.
     */
    @Volatile
    private var closed = false

    /**
     * Loads the background image (null clears it). Returns false when the file is not a readable
     * image; the background is then off.
     */
    fun load(file: File?, enabled: Boolean): Boolean {
        // Decoded before taking the lock, so frames are not held up by file reading; a read error
        // and an unsupported format both give null.
        val image = file?.let { runCatching { ImageIO.read(it) }.getOrNull() }
        synchronized(lock) {
            background = image
            scaledBackground = null
            scaledSize = 0L
            this.enabled = enabled && image != null
            reported = false
        }
        // Clearing with null succeeds; a given file succeeds only if it decoded.
        return file == null || image != null
    }

    /** Returns the state actually applied: the background stays off while no image is loaded. */
    fun setEnabled(value: Boolean): Boolean = synchronized(lock) {
        // setEnabled(true) with no image leaves enabled false and returns false.
        enabled = value && background != null
        enabled
    }

    fun setVideoStyle(value: PalVideoStyle) {
        synchronized(lock) { style = value }
    }

    override fun onVideoFrame(frame: VideoFrame) {
        if (closed) return
        val (active, currentStyle) = synchronized(lock) { enabled to style }
        if (!active && !currentStyle.active) {
            output.pushFrame(frame)
            return
        }
        // Any throwable from conversion, compositing or the renderer is reported, and the original
        // frame goes out instead.
        val processed = try {
            process(frame, active, currentStyle)
        } catch (error: Throwable) {
            report(error)
            null
        }
        if (processed == null) {
            output.pushFrame(frame)
            return
        }
        // processed owns a native buffer allocated in process and is released even if pushFrame
        // throws.
        try {
            output.pushFrame(processed)
        } finally {
            processed.release()
        }
    }

    private fun process(frame: VideoFrame, withBackground: Boolean, currentStyle: PalVideoStyle): VideoFrame? {
        val width = frame.buffer.width
        val height = frame.buffer.height
        // Frames smaller than 2×2 give null, which makes onVideoFrame forward them unchanged.
        if (width < 2 || height < 2) return null
        // libyuv's ARGB is B, G, R, A in memory: read little-endian it is 0xAARRGGBB per pixel.
        val bytes = ByteArray(width * height * 4)
        VideoBufferConverter.convertFromI420(frame.buffer, bytes, FourCC.ARGB)
        val camera = IntArray(width * height)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(camera)
        val pixels = if (withBackground) {
            // Null when the image was cleared after onVideoFrame read enabled, for example by
            // load(null).
            val backdrop = scaledBackground(width, height) ?: return null
            compositeVirtualBackground(camera, backdrop, width, height)
        } else {
            // Kept apart from camera so the renderer gets the unchanged picture alongside the one
            // it styles.
            camera.copyOf()
        }
        // Faces are tracked on the camera picture, not on the composited one.
        renderer.apply(pixels, width, height, currentStyle, frame.timestampNs, camera)
        // Written back in the same little-endian order into bytes, which convertToI420 then reads
        // as ARGB.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(pixels)
        // Until the VideoFrame is built nothing else owns this buffer, so a failed conversion
        // releases it here.
        val buffer = NativeI420Buffer.allocate(width, height)
        try {
            VideoBufferConverter.convertToI420(bytes, buffer, FourCC.ARGB)
        } catch (error: Throwable) {
            buffer.release()
            throw error
        }
        return VideoFrame(buffer, frame.rotation, frame.timestampNs)
    }

    // The background scaled to cover the frame (centre crop), kept until the frame size changes.
    private fun scaledBackground(width: Int, height: Int): IntArray? = synchronized(lock) {
        // Example: 1280×720 packs to 0x00000500000002D0.
        val size = (width.toLong() shl 32) or height.toLong()
        scaledBackground?.takeIf { scaledSize == size }?.let { return it }
        val image = background ?: return null
        // Example: a 1920×1080 image for a 640×480 frame gives ratios 0.333 and 0.444; the larger
        // draws it at 853×480 from x −106, cropping both sides equally.
        val scale = maxOf(width.toDouble() / image.width, height.toDouble() / image.height)
        // coerceAtLeast keeps truncation from leaving an uncovered one-pixel edge.
        val drawnWidth = (image.width * scale).toInt().coerceAtLeast(width)
        val drawnHeight = (image.height * scale).toInt().coerceAtLeast(height)
        val target = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = target.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            graphics.drawImage(image, (width - drawnWidth) / 2, (height - drawnHeight) / 2, drawnWidth, drawnHeight, null)
        } finally {
            graphics.dispose()
        }
        // Default-RGB ints in the same 0xAARRGGBB layout as the camera ints.
        val pixels = target.getRGB(0, 0, width, height, null, 0, width)
        scaledBackground = pixels
        scaledSize = size
        pixels
    }

    private fun report(error: Throwable) {
        // Test-and-set under lock: only the first failure since the last load returns true.
        val first = synchronized(lock) { !reported.also { reported = true } }
        if (first) onError("Не удалось обработать видео: ${error.message ?: error.javaClass.simpleName}")
    }

    override fun close() {
        // Set first so frames arriving from now on return before touching the renderer.
        closed = true
        renderer.close()
        synchronized(lock) {
            background = null
            scaledBackground = null
        }
    }
}
