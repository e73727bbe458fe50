/*
 * Restyles an ARGB pixel buffer in place. Each pixel goes through a 3x3 colour matrix plus bias,
 * then optional film grain and a glow or neon light. Sparkles are drawn over the result at the
 * end. The matrix is expanded into per-value lookup tables, which are cached on the instance until
 * a style that is not equal to the last one arrives. Time-driven effects read `seconds`, wrapped
 * to a 60-second cycle.
 */
package drabenor.windows.model

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class PalVideoStyleRenderer {
    private var previous: PalVideoStyle? = null
    /**
     * Nine lookup tables indexed `row * 3 + col`, each mapping a 0..255 input channel value to its
     * weighted contribution to output channel `row`.
     */
    private val tables = Array(9) { FloatArray(256) }
    /**
     * Constant offset per output channel, taken from the fourth coefficient of each matrix row and
     * scaled to the 0..255 range.
     */
    private val bias = FloatArray(3)

    fun apply(pixels: IntArray, width: Int, height: Int, style: PalVideoStyle, seconds: Double) {
        // The multiplication is done in Long so a huge width times height cannot overflow before
        // it is compared with the buffer size.
        require(width > 0 && height > 0 && width.toLong() * height <= pixels.size)
        if (!style.changesPixels) return
        // Precompute the 3x3 colour matrix per channel value, blended from identity by the style amount.
        if (style != previous) {
            val m = style.filter.coefficients
            for (row in 0..2) {
                for (col in 0..2) {
                    val identity = if (row == col) 1f else 0f
                    for (value in 0..255) {
                        // Example: a diagonal coefficient of 0.8 at amount 0.5 gives 1 + (0.8 - 1)
                        // * 0.5 = 0.9, so input 200 contributes 180.
                        tables[row * 3 + col][value] =
                            value * (identity + (m[row * 4 + col] - identity) * style.amount)
                    }
                }
                bias[row] = 255f * m[row * 4 + 3] * style.amount
            }
            previous = style
        }

        // Non-finite time falls back to 0. The modulo keeps the float small enough for the sine
        // inputs to stay precise.
        val t = if (seconds.isFinite()) (seconds % 60).toFloat() else 0f
        // The glow centre drifts between 0.15 and 0.85 of the width, and the neon pulse swings
        // between 0.44 and 1.0.
        val glowX = 0.5f + 0.35f * sin(t * 0.6f)
        val pulse = 0.72f + 0.28f * sin(t * 1.5f)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val color = pixels[index]
                var red = color ushr 16 and 0xff
                var green = color ushr 8 and 0xff
                var blue = color and 0xff
                var r = tables[0][red] + tables[1][green] + tables[2][blue] + bias[0]
                var g = tables[3][red] + tables[4][green] + tables[5][blue] + bias[1]
                var b = tables[6][red] + tables[7][green] + tables[8][blue] + bias[2]
                // Normalised coordinates of the pixel centre, strictly inside 0..1.
                val u = (x + 0.5f) / width
                val v = (y + 0.5f) / height

                if (style.filter == PalVideoFilter.FILM) {
                    // For non-negative sums the offset runs from -5 to 5, giving ±3 at amount 1.
                    // The pattern shifts every eighth of a second.
                    val grain = (((x * 13 + y * 7 + (t * 8).toInt() * 3) % 11) - 5) * 0.6f * style.amount
                    r += grain; g += grain; b += grain
                }
                when (style.effect) {
                    PalVideoEffect.GLOW -> {
                        val dx = u - glowX
                        val dy = v - 0.18f
                        // The light fades to zero about 0.6 normalised units from its centre near
                        // the top, with a peak of 27 at full amount. Less is added to green and
                        // blue, which warms the tint.
                        val light = max(0f, 1f - (dx * dx + dy * dy) * 2.8f) * 27f * style.amount
                        r += light; g += light * 0.65f; b += light * 0.3f
                    }
                    PalVideoEffect.NEON -> {
                        // Each band covers the outer seventh of the width. The left edge adds
                        // green and blue, and the right edge adds red and blue.
                        val left = max(0f, 1f - u * 7f) * pulse * 48f * style.amount
                        val right = max(0f, 1f - (1f - u) * 7f) * pulse * 48f * style.amount
                        r += right; g += left; b += left + right
                    }
                    else -> Unit
                }
                // Alpha is kept unchanged, and each colour channel is rounded and clamped to
                // 0..255.
                pixels[index] = (color and -0x1000000) or
                    (r.roundToInt().coerceIn(0, 255) shl 16) or
                    (g.roundToInt().coerceIn(0, 255) shl 8) or
                    b.roundToInt().coerceIn(0, 255)
            }
        }

        if (style.effect != PalVideoEffect.SPARKLES) return
        // Ten drifting star-shaped sparkles blended towards a warm white.
        repeat(10) { i ->
            val cx = (((0.07f + i * 0.137f + 0.025f * sin(t + i)) % 1f) * width)
            // Each sparkle rises over time and wraps back to the bottom.
            val cy = ((1f - ((i * 0.173f + t * 0.055f) % 1f)) * height)
            // The radius never drops below 2 pixels.
            val radius = max(2f, minOf(width, height) * (0.012f + 0.004f * sin(t * 2 + i)))
            // The sparkle's bounding box is clipped to the image.
            for (y in max(0, (cy - radius).toInt())..minOf(height - 1, (cy + radius).toInt())) {
                for (x in max(0, (cx - radius).toInt())..minOf(width - 1, (cx + radius).toInt())) {
                    val dx = abs(x + 0.5f - cx) / radius
                    val dy = abs(y + 0.5f - cy) / radius
                    // This draws a four-armed star. At the centre alpha equals the amount. At dx
                    // 0.5 and dy 0, min(3.5, 0.5) leaves 1 - 0.5 = 0.5.
                    val alpha = max(0f, 1f - min(dx * 7f + dy, dy * 7f + dx)) * style.amount
                    if (alpha == 0f) continue
                    val n = y * width + x
                    val c = pixels[n]
                    fun blend(v: Int, target: Int) =
                        (v + (target - v) * alpha).roundToInt().coerceIn(0, 255)
                    // Blends towards the warm white (255, 238, 180) and keeps alpha.
                    pixels[n] = (c and -0x1000000) or
                        (blend(c ushr 16 and 0xff, 255) shl 16) or
                        (blend(c ushr 8 and 0xff, 238) shl 8) or
                        blend(c and 0xff, 180)
                }
            }
        }
    }
}
