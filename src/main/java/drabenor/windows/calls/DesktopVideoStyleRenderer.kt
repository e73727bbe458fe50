/*
 * Applies a video style to an ARGB int frame in place. Every active style runs a color pass. When
 * a mask is chosen, a face tracker, created on first use, finds faces, and their masks are drawn
 * through a temporary BufferedImage. The tracker is reset when the style turns inactive, when the
 * mask becomes NONE, or when the frame size changes. After close, apply does nothing, and all
 * public methods synchronize on the instance.
 */
package drabenor.windows.calls

import java.awt.image.BufferedImage
import drabenor.windows.model.PalVideoMask
import drabenor.windows.model.PalVideoStyle
import drabenor.windows.model.PalVideoStyleRenderer

internal class DesktopVideoStyleRenderer : AutoCloseable {
    private val color = PalVideoStyleRenderer()
    private var tracker: DesktopFaceTracker? = null
    private var frameSize = 0L
    private var closed = false

    @JvmOverloads
    @Synchronized
    fun apply(
        pixels: IntArray,
        width: Int,
        height: Int,
        style: PalVideoStyle,
        timeNs: Long,
        facePixels: IntArray = pixels,
    ) {
        if (closed) return
        if (!style.active) {
            tracker?.reset()
            return
        }
        // Packs width into the high 32 bits and height into the low 32, so 640x480 and 480x640
        // give different keys, and any change resets the tracker.
        val size = (width.toLong() shl 32) or height.toLong()
        if (frameSize != size) {
            frameSize = size
            tracker?.reset()
        }
        val faces =
            if (style.mask == PalVideoMask.NONE) {
                tracker?.reset()
                emptyList()
            } else {
                (tracker ?: DesktopFaceTracker().also { tracker = it })
                    .detect(facePixels, width, height, timeNs / 1_000_000L)
            }
        // The tracker takes the timestamp in milliseconds; the color pass takes it in seconds.
        color.apply(pixels, width, height, style, timeNs / 1_000_000_000.0)
        if (faces.isEmpty()) return
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        // The frame goes through an image so the masks can be drawn with Java2D, and getRGB then
        // writes the result back into the caller's array.
        image.setRGB(0, 0, width, height, pixels, 0, width)
        drawDesktopFaceMasks(image, style.mask, faces)
        image.getRGB(0, 0, width, height, pixels, 0, width)
        image.flush()
    }

    @Synchronized
    fun reset() {
        tracker?.reset()
    }

    @Synchronized
    override fun close() {
        closed = true
        tracker?.close()
        tracker = null
    }
}
