/*
 * Decodes image bytes on the IO dispatcher with the first matching ImageIO reader, returning null
 * when no reader fits or the first frame is not 1..2048 pixels on each side. Larger images are
 * read with subsampling, so the result is near 320 pixels on its long side.
 */
package drabenor.windows.state

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeTrendCover(bytes: ByteArray): BufferedImage? {
    return withContext(Dispatchers.IO) {
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
            val reader = ImageIO.getImageReaders(input)
                .asSequence()
                .firstOrNull()
                ?: return@use null
            try {
                reader.input = input
                val width = reader.getWidth(0)
                if (width !in 1..2048) return@use null
                val height = reader.getHeight(0)
                if (height !in 1..2048) return@use null
                // Every Nth pixel is kept, N being the long side divided by 320: 1280x720 gives 4
                // and yields 320x180, while 300x200 gives 0, raised to 1 for a full read.
                val subsample = (maxOf(reader.getWidth(0), reader.getHeight(0)) / 320).coerceAtLeast(1)
                reader.read(0, reader.defaultReadParam.apply {
                    setSourceSubsampling(subsample, subsample, 0, 0)
                })
            } finally {
                // Runs on success, early return or exception, so the reader is always released.
                reader.dispose()
            }
        }
    }
}
