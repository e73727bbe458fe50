package drabenor.windows.model

import kotlin.ranges.coerceIn

data class PalVideoStyle(
    val filter: PalVideoFilter = PalVideoFilter.ORIGINAL,
    val effect: PalVideoEffect = PalVideoEffect.NONE,
    val strength: Float = 1f,
    val mask: PalVideoMask = PalVideoMask.NONE,
) {
    /**
     * NaN or infinite strength counts as 0, and 1.5 becomes 1.
     */
    val amount: Float get() = if (strength.isFinite()) strength.coerceIn(0f, 1f) else 0f
    val changesPixels: Boolean get() =
        amount > 0f && (filter != PalVideoFilter.ORIGINAL || effect != PalVideoEffect.NONE)
    val active: Boolean get() = mask != PalVideoMask.NONE || changesPixels

    fun normalized(): PalVideoStyle = copy(strength = amount)

    companion object {
        // Out-of-range ids fall back to ORIGINAL and NONE instead of throwing. The mask is not
        // passed, so it stays NONE.
        fun fromIds(filter: Int, effect: Int, strength: Float): PalVideoStyle = PalVideoStyle(
            filter = PalVideoFilter.entries.getOrElse(filter) { PalVideoFilter.ORIGINAL },
            effect = PalVideoEffect.entries.getOrElse(effect) { PalVideoEffect.NONE },
            strength = strength,
        ).normalized()
    }
}

/**
 * Поворачивает [pixels] размером [width]x[height] на [rotation] градусов и
 * возвращает пиксели вместе с новыми размерами; при 90/270 ширина и высота
 * меняются местами. При 0° вход возвращается как есть, без копирования.
 *
 * Размеры должны быть положительны и совпадать с длиной массива, а поворот
 * после приведения к [0..360) должен быть кратен 90, иначе
 * [IllegalArgumentException].
 */
internal fun palUprightPixels(
    pixels: IntArray,
    width: Int,
    height: Int,
    rotation: Int,
): PalUprightPixels {
    // The product is compared as Long so that an overflowing Int product cannot match the array
    // size by accident.
    require(width > 0 && height > 0 && width.toLong() * height == pixels.size.toLong())
    // Double modulo maps negative angles, so -90 becomes 270.
    val rot = ((rotation % 360) + 360) % 360
    require(rot % 90 == 0)
    if (rot == 0) return PalUprightPixels(pixels, width, height)
    val outW = if (rot == 180) width else height
    val outH = if (rot == 180) height else width
    val out = IntArray(pixels.size)
    for (y in 0 until height) {
        for (x in 0 until width) {
            val (dx, dy) = when (rot) {
                // For a 2x3 input, (0,0) lands at (2,0) in the 3x2 output.
                90 -> (height - 1 - y) to x
                180 -> (width - 1 - x) to (height - 1 - y)
                else -> y to (width - 1 - x)
            }
            out[dy * outW + dx] = pixels[y * width + x]
        }
    }
    return PalUprightPixels(out, outW, outH)
}
