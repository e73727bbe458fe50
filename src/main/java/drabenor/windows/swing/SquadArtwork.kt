/*
 * Loads PNG images from the classpath under /squad/ on first request and caches them by name for
 * reuse across threads.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

internal object SquadArtwork {
    val images = ConcurrentHashMap<String, BufferedImage>()

    fun image(name: String): BufferedImage =
        images.computeIfAbsent(name) {
            // A missing resource throws from requireNotNull, and computeIfAbsent then stores
            // nothing, so the next call tries again.
            requireNotNull(javaClass.getResourceAsStream("/squad/$name.png")).use(ImageIO::read)
        }
}
