/*
 * Replaces the backdrop of a packed-RGB camera frame with a background image of the same size, and
 * checks that a background file can be decoded. Border pixels give a backdrop colour and its
 * spread. Each pixel's distance from that colour, plus a centred silhouette bias, becomes a soft
 * foreground mask. Two blur passes smooth the mask, which then blends camera over background per
 * channel.
 */
package drabenor.windows.calls

import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Yields false rather than throwing on any failure, such as a missing or empty file, no matching
 * reader, or a first image with zero width or height; only header dimensions are read.
 */
fun validateDesktopCallBackground(file: File): Boolean = runCatching {
    require(file.isFile && file.length() > 0)
    ImageIO.createImageInputStream(file)?.use { stream ->
        ImageIO.getImageReaders(stream).asSequence().firstOrNull()?.let { reader ->
            try {
                reader.setInput(stream)
                reader.getWidth(0) > 0 && reader.getHeight(0) > 0
            } finally {
                reader.dispose()
            }
        } == true
    } == true
}.getOrDefault(false)

fun compositeVirtualBackground(
    camera: IntArray,
    background: IntArray,
    width: Int,
    height: Int,
): IntArray {
    require(width > 1 && height > 1 && camera.size == width * height && background.size == camera.size)
    // The sampling band is a thirtieth of the shorter side, at least two pixels, and covers the
    // top, left and right edges but not the bottom.
    val border = maxOf(2, minOf(width, height) / 30)
    var sumRed = 0.0
    var sumGreen = 0.0
    var sumBlue = 0.0
    var sumRedSquares = 0.0
    var sumGreenSquares = 0.0
    var sumBlueSquares = 0.0
    var samples = 0
    // Estimate the backdrop colour from the top, left and right borders of the frame.
    for (y in 0 until height) {
        for (x in 0 until width) {
            if (y < border || x < border || x >= width - border) {
                val color = camera[y * width + x]
                val red = (color shr 16 and 0xff).toDouble()
                val green = (color shr 8 and 0xff).toDouble()
                val blue = (color and 0xff).toDouble()
                sumRed += red
                sumGreen += green
                sumBlue += blue
                sumRedSquares += red * red
                sumGreenSquares += green * green
                sumBlueSquares += blue * blue
                samples += 1
            }
        }
    }
    val n = samples.coerceAtLeast(1).toDouble()
    val meanRed = sumRed / n
    val meanGreen = sumGreen / n
    val meanBlue = sumBlue / n
    // Averages the three per-channel variances; clamping at zero absorbs small negative results
    // from floating-point rounding.
    val variance = ((sumRedSquares / n - meanRed * meanRed).coerceAtLeast(0.0) +
        (sumGreenSquares / n - meanGreen * meanGreen).coerceAtLeast(0.0) +
        (sumBlueSquares / n - meanBlue * meanBlue).coerceAtLeast(0.0)) / 3.0
    // A noisier backdrop raises the thresholds: a standard deviation of 20 gives low 30.4 and high
    // 102.4.
    val low = (18.0 + sqrt(variance) * 0.62).coerceIn(22.0, 58.0)
    val high = (low + 72.0).coerceAtMost(135.0)
    val alpha = FloatArray(camera.size)
    for (y in 0 until height) {
        val vertical = y / (height - 1).toFloat()
        for (x in 0 until width) {
            val index = y * width + x
            val color = camera[index]
            val dr = (color shr 16 and 0xff) - meanRed
            val dg = (color shr 8 and 0xff) - meanGreen
            val db = (color and 0xff) - meanBlue
            var distance = sqrt((dr * dr + dg * dg + db * db) / 3.0)
            val horizontal = abs(x / (width - 1).toFloat() - 0.5f)
            // Rough head-and-shoulders silhouette centred in the frame, favouring the foreground.
            val halfWidth = when {
                vertical < 0.08f -> 0.04f
                vertical < 0.48f -> 0.17f + vertical * 0.10f
                else -> 0.22f + (vertical - 0.48f) * 0.45f
            }
            // Adds up to 15 at the centre column, fading to nothing at halfWidth; with vertical
            // 0.3, halfWidth is 0.2, so horizontal 0.1 adds 7.5.
            distance += (1f - horizontal / halfWidth.coerceAtLeast(0.04f)).coerceIn(0f, 1f) * 15.0
            // Distances at or below low map to 0, and at or above high to 1; with low 30.4 and
            // high 102.4, a distance of 66.4 maps to 0.5.
            val ratio = ((distance - low) / (high - low)).coerceIn(0.0, 1.0)
            // Smoothstep of the normalised distance.
            alpha[index] = (ratio * ratio * (3.0 - 2.0 * ratio)).toFloat()
        }
    }
    // Two passes of a 3x3 box blur to soften the mask edges.
    repeat(2) {
        // The snapshot keeps each pass from reading values it has already blurred; the outermost
        // rows and columns keep their unblurred values.
        val source = alpha.copyOf()
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                var sum = 0f
                for (dy in -1..1) {
                    for (dx in -1..1) sum += source[(y + dy) * width + x + dx]
                }
                alpha[y * width + x] = sum / 9f
            }
        }
    }
    return IntArray(camera.size) { index ->
        val person = alpha[index].coerceIn(0f, 1f)
        val camPixel = camera[index]
        val backgroundPixel = background[index]
        // Output alpha is always opaque, and the alpha bits of the inputs are ignored.
        0xff shl 24 or
            (channel(backgroundPixel, camPixel, person, 16) shl 16) or
            (channel(backgroundPixel, camPixel, person, 8) shl 8) or
            channel(backgroundPixel, camPixel, person, 0)
    }
}

private fun channel(background: Int, camera: Int, alpha: Float, shift: Int): Int {
    val bg = background shr shift and 0xff
    val cam = camera shr shift and 0xff
    // Linear mix in which alpha 1 keeps the camera value and 0 keeps the background; background
    // 100, camera 200 and alpha 0.25 give 125.
    return (bg + (cam - bg) * alpha).roundToInt().coerceIn(0, 255)
}
