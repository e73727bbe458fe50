/*
 * Loads mask PNGs by name from bundled resources and keeps the eight most recently used decoded
 * images, all behind one lock.
 */
package drabenor.windows.calls

import java.awt.image.BufferedImage
import javax.imageio.ImageIO

internal object DesktopMaskArtwork {
    /**
     * Access order makes each lookup refresh an entry, so the least recently used image is evicted
     * first.
     */
    private val cache = object : LinkedHashMap<String, BufferedImage>(16, 0.75F, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, BufferedImage>?,
        ): Boolean = size > 8
    }

    @Synchronized
    fun image(name: String): BufferedImage? {
        cache[name]?.let { return it }
        val resource = javaClass.classLoader
            .getResourceAsStream("video-effects/masks-v2/$name.png") ?: return null
        // A missing or undecodable image returns null uncached, so later calls try again.
        val image = resource.use(ImageIO::read) ?: return null
        cache[name] = image
        return image
    }
}
