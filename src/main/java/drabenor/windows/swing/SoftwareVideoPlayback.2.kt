package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import kotlin.math.roundToInt
import org.jcodec.api.PictureWithMetadata
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil

/**
 * Scales 16-bit PCM in place by volume, read in the given byte order. Example: bytes 0x00,0x80
 * little-endian read as -32768; at volume 0.5 that becomes -16384.
 */
fun scaleVideoPcm(
    bytes: ByteArray,
    volume: Double,
    bigEndian: Boolean) {
        require(bytes.size % 2 == 0)
        // NaN or infinite volume mutes; other values are clamped to 0..1.
        val gain = if (volume.isFinite()) volume.coerceIn(0.0, 1.0) else 0.0;
        for (i in 0..bytes.size - 2 step 2) {
            val sample =
                ((bytes[i + if (bigEndian) 1 else 0].toInt() and 0xff) or
                    (bytes[i + if (bigEndian) 0 else 1].toInt() shl 8)).toShort().toInt()
                val scaled = (sample * gain).roundToInt().coerceIn(-32768, 32767)
            bytes[i] = scaled.toByte()
            bytes[i + 1] = (scaled shr 8).toByte()
        }
    }

fun softwareVideoImage(frame: PictureWithMetadata): BufferedImage {
    val source = frame.getPicture()
    // Each side is capped at 4096 and the area at 8,388,608 pixels.
    require(source.width in 1..4096 && source.height in 1..4096 && source.width.toLong() * source.height <= 8_388_608L)
    val rgb = if (source.getColor() == ColorSpace.RGB) {
        source
    } else {
        val converted = Picture.create(source.width, source.height, ColorSpace.RGB)
        // Throws if jcodec has no conversion from this color space to RGB.
        requireNotNull(ColorUtil.getTransform(source.getColor(), ColorSpace.RGB)).transform(source, converted)
        // Keeps the crop, so only the visible area is sampled below.
        converted.setCrop(source.crop)
        converted
    }
    val crop = rgb.getCrop()
    val sourceWidth = rgb.croppedWidth
    val sourceHeight = rgb.croppedHeight
    // Never enlarges. Example: 3840x2160 gives min(1, 0.5, 0.5) = 0.5, so 1920x1080.
    val scale = minOf(1.0, 1_920.0 / maxOf(sourceWidth, sourceHeight), 1_080.0 / minOf(sourceWidth, sourceHeight))
    val width = (sourceWidth * scale).roundToInt().coerceAtLeast(1)
    val height = (sourceHeight * scale).roundToInt().coerceAtLeast(1)
    val orientation = frame.orientation?.name ?: "D_0"
    val rotated = orientation == "D_90" || orientation == "D_270"
    val image = BufferedImage(if (rotated) height else width, if (rotated) width else height, BufferedImage.TYPE_INT_RGB)
    val target = (image.raster.dataBuffer as DataBufferInt).data
    val data = rgb.getPlaneData(0)
    for (y in 0 until height) for (x in 0 until width) {
        // Nearest-neighbour sampling from inside the crop. The stride below is the full plane
        // width.
        val sx = (crop?.x ?: 0) + x * sourceWidth / width
        val sy = (crop?.y ?: 0) + y * sourceHeight / height
        val offset = (sy * rgb.width + sx) * 3
        val color =
            ((data[offset] + 128) shl 16) or ((data[offset + 1] + 128) shl 8) or (data[offset + 2] + 128)
        // Rotates clockwise. D_90 and D_270 use a buffer with width and height swapped.
        val index = when (orientation) {
            "D_90" -> x * height + height - y - 1
            "D_180" -> (height - y - 1) * width + width - x - 1
            "D_270" -> (width - x - 1) * height + y
            else -> y * width + x
        }
        target[index] = color
    }
    return image
}
