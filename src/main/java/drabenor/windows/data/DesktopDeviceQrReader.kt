/*
 * Reads a QR code from an image file or an AWT image and returns its text once a validator accepts
 * it. The file path checks the byte size and reads only the header dimensions. It then subsamples
 * so the longer side lands near 4096 and hands the decoded picture to the image path. The image
 * path scales down, flattens onto white RGB, decodes with ZXing in normal and inverted form, and
 * requires exactly one distinct payload. Failures surface as DeviceQrReadException carrying
 * user-facing messages, and the default validator only passes strings that parsePalDeviceLink
 * parses.
 */
package drabenor.windows.data

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.awt.Color
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.stream.MemoryCacheImageInputStream
import javax.swing.ImageIcon
import drabenor.windows.model.parsePalDeviceLink

object DesktopDeviceQrReader {
    fun read(file: File, validate: (String) -> String = ::readText): String {
        // Rejects directories, empty files and files over 16 MiB before any image decoding starts.
        if (!file.isFile || file.length() !in 1..MAX_FILE_BYTES) throw DeviceQrReadException("Выберите изображение QR-кода размером до 16 МБ.")
        return runCatching {
            file.inputStream().buffered().use { input -> MemoryCacheImageInputStream(input).use { stream ->
                val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull()
                    ?: throw DeviceQrReadException("Не удалось прочитать изображение. Выберите PNG или JPEG.")
                try {
                    reader.input = stream
                    val width = reader.getWidth(0)
                    val height = reader.getHeight(0)
                    checkSize(width, height)
                    // Ceiling division: a 10000-pixel side gives (10000 + 4095) / 4096 = 3, so
                    // every third pixel is read and the side drops to about 3334; anything up to
                    // 4096 keeps divisor 1.
                    val divisor = ((maxOf(width, height) + MAX_DECODE_SIDE - 1) / MAX_DECODE_SIDE).coerceAtLeast(1)
                    val param = reader.defaultReadParam
                    param.setSourceSubsampling(divisor, divisor, 0, 0)
                    read(reader.read(0, param), validate)
                } finally {
                    reader.dispose()
                }
            } }
        }.getOrElse { error ->
            if (error is DeviceQrReadException || error !is Exception) throw error
            throw DeviceQrReadException("Не удалось прочитать изображение. Выберите PNG или JPEG.")
        }
    }

    fun read(source: Image, validate: (String) -> String = ::readText): String {
        val image = source as? BufferedImage ?: ImageIcon(source).image
        val sourceWidth = image.getWidth(null)
        val sourceHeight = image.getHeight(null)
        checkSize(sourceWidth, sourceHeight)
        // Only shrinks: 8192x2048 gives scale 0.5 and becomes 4096x1024, while smaller images keep
        // scale 1.0.
        val scale = minOf(1.0, MAX_DECODE_SIDE.toDouble() / maxOf(sourceWidth, sourceHeight))
        val width = (sourceWidth * scale).toInt().coerceAtLeast(1)
        val height = (sourceHeight * scale).toInt().coerceAtLeast(1)
        val buffered = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = buffered.createGraphics()
        try {
            // The RGB copy has no alpha channel, so the white fill puts transparent pixels on a
            // light background.
            graphics.color = Color.WHITE
            graphics.fillRect(0, 0, width, height)
            graphics.drawImage(image, 0, 0, width, height, null)
        } finally {
            graphics.dispose()
        }
        val source = RGBLuminanceSource(width, height, buffered.getRGB(0, 0, width, height, null, 0, width))
        val reader = QRCodeMultiReader()
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        // A ReaderException means that pass found no code, so it yields an empty list instead of
        // failing the whole read.
        fun decode(bitmapSource: LuminanceSource): List<String> = try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(bitmapSource)), hints).map(Result::getText)
        } catch (_: ReaderException) {
            emptyList()
        }
        val normal = decode(source)
        // Inverted pass picks up light-on-dark codes.
        val inverted = decode(source.invert())
        // A code found by both passes counts once here, so a single QR code does not trip the
        // multiple-codes error.
        val values = (normal + inverted).distinct()
        if (values.isEmpty()) throw DeviceQrReadException("QR-код не найден. Выберите чёткое изображение с кодом целиком.")
        if (values.size != 1) throw DeviceQrReadException("На изображении несколько QR-кодов. Оставьте только нужный код.")
        return validate(values.single())
    }

    fun readText(value: String): String {
        if (parsePalDeviceLink(value) == null) {
            throw DeviceQrReadException("Это не QR-код входа в ПалКонт. Откройте код в ПалКонт на новом устройстве.")
        }
        return value
    }

    private fun checkSize(width: Int, height: Int) {
        // Multiplying as Long keeps large dimensions from overflowing Int before the pixel limit
        // is compared.
        if (width <= 0 || height <= 0 || width.toLong() * height > MAX_IMAGE_PIXELS) {
            throw DeviceQrReadException("Изображение слишком большое. Обрежьте его до области QR-кода.")
        }
    }

    private const val MAX_FILE_BYTES = 16L * 1024 * 1024
    private const val MAX_IMAGE_PIXELS = 24_000_000L
    private const val MAX_DECODE_SIDE = 4096
}
