/*
 * Loads an image file at reduced size so that its longer edge is at most maximumEdge. Integer
 * subsampling is applied while decoding, then a bicubic redraw reaches the exact bound. Any
 * unreadable file, error, empty image or oversized image yields null.
 */
package drabenor.windows.state

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

internal class DecodeImageTask(
    private val maximumEdge: Int,
    private val file: File,
) {
    fun decode(): BufferedImage? {
        val source = runCatching {
            ImageIO.createImageInputStream(file)?.use { input ->
                val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return@use null
                try {
                    reader.setInput(input)
                    val width = reader.getWidth(0)
                    val height = reader.getHeight(0)
                    // Refuse empty or oversized images before decoding any pixels.
                    if (width <= 0 || height <= 0 || width.toLong() * height.toLong() > 32_000_000L) return@use null
                    val currentMaximumEdge = maxOf(width, height)
                    // Integer division floors the factor, so the decoded image can still exceed
                    // the bound; for example, 4000x3000 with maximumEdge 1500 gives a factor of 2
                    // and a 2000x1500 decode.
                    val subsampling = (currentMaximumEdge / maximumEdge).coerceAtLeast(1)
                    val parameters = reader.defaultReadParam.apply { setSourceSubsampling(subsampling, subsampling, 0, 0) }
                    reader.read(0, parameters)
                } finally {
                    reader.dispose()
                }
            }
        }.getOrNull() ?: return null
        val currentMaximumEdge = maxOf(source.width, source.height)
        if (currentMaximumEdge <= maximumEdge) return source
        // Continuing the example, the scale is 1500/2000 = 0.75, which gives 1500x1125; each edge
        // is kept at least 1 pixel.
        val scale = maximumEdge.toDouble() / currentMaximumEdge.toDouble()
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = scaled.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            graphics.drawImage(source, 0, 0, width, height, null)
        } finally {
            graphics.dispose()
        }
        // The intermediate image is flushed once it has been redrawn into the ARGB copy.
        source.flush()
        return scaled
    }
}
