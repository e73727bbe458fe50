/*
 * Lists the built-in send animations with their titles and checks user-supplied GIFs.
 * readSendAnimationBytes reads a stream under a 5 MB cap. inspectSendGif then walks the GIF block
 * structure without decoding pixels: it checks the signature, the dimensions, the frame bounds and
 * the limits, and collects each frame's delay in milliseconds. sendAnimationPlacement fits an
 * image into a unit square so that its opaque content is centered, and isCustomSendAnimationName
 * recognizes the file name form used for custom GIFs.
 */
package drabenor.windows.swing

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal const val DEFAULT_SEND_ANIMATION = "dove"
internal const val CUSTOM_SEND_ANIMATION = "custom"

internal const val MAX_SEND_ANIMATION_BYTES = 5 * 1024 * 1024

internal val palSendAnimations = listOf(
    PalSendAnimationOption("dove", "Голубь ПалКонт"),
    PalSendAnimationOption("01-football-backswing-v2", "Удар по мячу"),
    PalSendAnimationOption("02-tank-diagonal", "Танковый залп"),
    PalSendAnimationOption("03-fish", "Хвост из лужи"),
    PalSendAnimationOption("04-kiss", "Чмок"),
    PalSendAnimationOption("05-karate", "Вертушка"),
    PalSendAnimationOption("06-robot-blaster", "Бластер робота"),
    PalSendAnimationOption("07-arrow-diagonal", "Точный выстрел"),
    PalSendAnimationOption("09-dragon-diagonal", "Дракончик"),
    PalSendAnimationOption("10-cat-nose-ball-v2", "Кошка с мячиком"),
    PalSendAnimationOption("13-boxing-spring-v2", "Перчатка на пружине"),
    PalSendAnimationOption("14-pancake-launch-v2", "Блинчик"),
    PalSendAnimationOption("15-hockey-backswing-v2", "Щелчок клюшкой"),
    PalSendAnimationOption("16-billiards", "Бильярд"),
    PalSendAnimationOption("17-baseball-backswing-v2", "Хоум-ран"),
    PalSendAnimationOption("18-cannon", "Пиратская пушка"),
    PalSendAnimationOption("21-frog", "Ловкий язык"),
    PalSendAnimationOption("22-slingshot", "Выстрел из рогатки"),
    PalSendAnimationOption("23-petarda", "Петарда"),
)

internal fun sendAnimationPlacement(
    width: Int,
    height: Int,
    alpha: (Int, Int) -> Int,
): SendAnimationPlacement {
    require(width > 0 && height > 0)
    // Bounding box of the visibly opaque pixels (alpha >= 48).
    var minX = width
    var minY = height
    var maxX = 0
    var maxY = 0
    for (y in 0 until height) {
        for (x in 0 until width) {
            if (alpha(x, y) >= 48) {
                minX = minOf(minX, x)
                minY = minOf(minY, y)
                maxX = maxOf(maxX, x + 1)
                maxY = maxOf(maxY, y + 1)
            }
        }
    }
    // With no opaque pixel, maxX stays 0, which is not greater than minX = width, so the whole
    // image is used instead.
    if (maxX <= minX || maxY <= minY) {
        minX = 0
        minY = 0
        maxX = width
        maxY = height
    }
    // The scale fits the whole image and keeps the opaque content within 92% of the width and 78%
    // of the height. For a 100×50 image with content spanning x 10..90 and y 0..50, the scale is
    // min(0.01, 0.0115, 0.0156) = 0.01, which gives left 0 and top 0.25.
    val box = minOf(1f / maxOf(width, height), 0.92f / (maxX - minX), 0.78f / (maxY - minY))
    return SendAnimationPlacement(
        left = 0.5f - (minX + maxX) * 0.5f * box,
        top = 0.5f - (minY + maxY) * 0.5f * box,
        width = width * box,
        height = height * box,
    )
}

internal fun isCustomSendAnimationName(name: String): Boolean =
    Regex("""send-[a-f0-9-]{36}\.gif""").matches(name)

internal fun readSendAnimationBytes(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The check runs before each write, so the output never passes the limit; a stream of
        // exactly 5 MB is accepted.
        require(output.size() + read <= MAX_SEND_ANIMATION_BYTES) { "GIF должен быть не больше 5 МБ" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

internal fun inspectSendGif(bytes: ByteArray): SendGifInfo {
    // The minimum of 14 bytes covers the 6-byte signature, the 7-byte screen descriptor and at
    // least one more byte.
    require(bytes.size in 14..MAX_SEND_ANIMATION_BYTES) { "Выберите GIF размером до 5 МБ" }
    val signature = String(bytes.copyOfRange(0, 6), Charsets.US_ASCII)
    require(signature == "GIF87a" || signature == "GIF89a") { "Выберите анимацию в формате GIF" }

    var offset = 6
    // These helpers share offset and check bounds before each advance, so a truncated file fails
    // through require with a readable message.
    fun take(): Int {
        require(offset < bytes.size) { "GIF повреждён или загружен не полностью" }
        return bytes[offset++].toInt() and 0xff
    }
    fun word(): Int = take() or (take() shl 8)
    fun skip(count: Int) {
        require(count >= 0 && offset + count <= bytes.size) { "GIF повреждён или загружен не полностью" }
        offset += count
    }
    // Reads a chain of sub-blocks, each a length byte followed by that many bytes, ending at a
    // zero length.
    fun blocks() {
        while (true) {
            val size = take()
            if (size == 0) return
            skip(size)
        }
    }

    val width = word()
    val height = word()
    require(width in 1..1024 && height in 1..1024) { "Размер GIF — не больше 1024 × 1024" }
    val packed = take()
    // Skips the background color index and the pixel aspect ratio.
    skip(2)
    // The color table holds 3 · 2^(N+1) bytes; for example, low bits of 7 give 768 bytes.
    if (packed and 0x80 != 0) skip(3 * (1 shl ((packed and 0x07) + 1)))
    val frameDelays = mutableListOf<Int>()
    // Frames without a graphic control extension get 100 ms.
    var delay = 100
    while (true) {
        when (take()) {
            0x3B -> break
            0x21 -> {
                val label = take()
                if (label == 0xF9) {
                    // Graphic control extension: carries the next frame's delay in hundredths of a second.
                    require(take() == 4) { "Некорректный GIF" }
                    // The packed flags byte of the extension is ignored.
                    take()
                    val hundredths = word()
                    // Hundredths become milliseconds: 0 gives 100, 1 gives 10, which is raised to
                    // 20, and 5 gives 50.
                    delay = (hundredths * 10).let { if (it == 0) 100 else it.coerceAtLeast(20) }
                    // Transparent color index, unused here.
                    take()
                    require(take() == 0) { "Некорректный GIF" }
                } else {
                    blocks()
                }
            }
            0x2C -> {
                val frameX = word()
                val frameY = word()
                val frameWidth = word()
                val frameHeight = word()
                require(frameWidth > 0 && frameHeight > 0 && frameX + frameWidth <= width && frameY + frameHeight <= height) { "Некорректные размеры кадров GIF" }
                val imagePacked = take()
                // Local color table, sized by the same formula as the global one.
                if (imagePacked and 0x80 != 0) skip(3 * (1 shl ((imagePacked and 0x07) + 1)))
                // LZW minimum code size; only values from 2 to 8 are accepted.
                val codeSize = take()
                require(codeSize in 2..8) { "Некорректный GIF" }
                blocks()
                frameDelays += delay
                // A delay applies to one frame only; the next frame falls back to 100 ms unless it
                // has its own extension.
                delay = 100
                // At most 100 frames, with width × height × frames ≤ 40 million; for example, a
                // 1024×1024 GIF may have 38 frames. The Long math avoids overflow.
                require(frameDelays.size <= 100 && width.toLong() * height * frameDelays.size <= 40_000_000) { "Слишком много кадров: выберите GIF до 100 кадров и меньшего разрешения" }
                require(frameDelays.sum() <= 10_000) { "Анимация должна длиться не больше 10 секунд" }
            }
            else -> throw IllegalArgumentException("GIF повреждён или не поддерживается")
        }
    }
    require(frameDelays.isNotEmpty()) { "В GIF нет кадров" }
    return SendGifInfo(width, height, frameDelays)
}
