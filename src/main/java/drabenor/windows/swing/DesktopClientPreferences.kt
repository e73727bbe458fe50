/*
 * Loads user-chosen appearance images with limits on file size and pixel count, downsampling large
 * ones, and sets quality rendering hints for drawing them. Any failure, including a failed limit
 * check, gives null instead of an exception.
 */
package drabenor.windows.swing

import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.max

internal fun readAppearanceImage(file: File): BufferedImage? =
    runCatching {
        // Empty files and files over 20 MiB are rejected.
        require(file.length() in 1L..20_971_520L)
        // A file that no reader recognizes returns null directly, after use closes the stream.
        ImageIO.createImageInputStream(file).use { input ->
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
            try {
                reader.setInput(input)
                val width = reader.getWidth(0)
                val height = reader.getHeight(0)
                require(width > 0 && height > 0 && width.toLong() * height <= 32_000_000)
                // Subsample large images so the longer side ends up at most 2560 pixels.
                val step = ((max(width, height) + 2559) / 2560).coerceAtLeast(1)
                // Example: 5000x3000 gives step 2 and is read as 2500x1500, while sides of 2560 or
                // less give step 1.
                val param = reader.defaultReadParam
                param.setSourceSubsampling(step, step, 0, 0)
                reader.read(0, param)
            } finally {
                reader.dispose()
            }
        }
    }.getOrNull()


internal fun configureQuality(graphics: Graphics2D) {
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
}
