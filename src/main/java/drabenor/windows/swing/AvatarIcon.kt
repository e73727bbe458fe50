/*
 * Paints a square, fixed-size circular avatar, either from a picture or as a coloured disc with
 * initials. The constructor takes the given image, or else loads a bundled default picture chosen
 * from defaultAvatarKey. The disc colour comes from fallbackColor or from the name's hash.
 * paintIcon crops the picture to a circle so that it covers the whole disc, or otherwise draws the
 * disc with centred initials. When online is set, it adds a green dot ringed in white. Default
 * pictures are cached by resource name in a map shared by all instances.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import java.util.LinkedHashMap

import javax.imageio.ImageIO
import javax.swing.Icon

class AvatarIcon(
    private val name: String,
    private val online: Boolean = false,
    private val dimension: Int = 46,
    image: BufferedImage? = null,
    defaultAvatarKey: String? = null,
    fallbackColor: Color? = null
) : Icon {
    /**
     * The same name always yields the same colour out of the five in AVATAR_COLORS.
     */
    private val palette = fallbackColor ?: AVATAR_COLORS[Math.abs(name.hashCode()) % AVATAR_COLORS.size]
    /**
     * A default picture is looked up only when no image is passed and a key is given; if that
     * lookup returns null, painting falls back to initials.
     */
    private val avatarImage = image ?: defaultAvatarKey?.let { defaultAvatarImage(it, name.hashCode()) }

    internal fun portraitImage(): BufferedImage? = avatarImage

    override fun getIconWidth(): Int = dimension
    override fun getIconHeight(): Int = dimension

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        val g = graphics.create() as Graphics2D
        applyQuality(g)

        avatarImage?.let { source ->
            val oldClip = g.clip
            g.clip(Ellipse2D.Double(x.toDouble(), y.toDouble(), dimension.toDouble(), dimension.toDouble()))
            // Uses the larger scale ratio so that both sides cover the circle. For example, a
            // 92x46 source at dimension 46 keeps scale 1.0 and draws 92x46 at x - 23, which shows
            // the centre of the picture.
            val scale = maxOf(dimension / source.width.toDouble(), dimension / source.height.toDouble())
            val drawWidth = (source.width * scale).toInt().coerceAtLeast(dimension)
            val drawHeight = (source.height * scale).toInt().coerceAtLeast(dimension)
            val drawX = x + (dimension - drawWidth) / 2
            val drawY = y + (dimension - drawHeight) / 2
            g.drawImage(source, drawX, drawY, drawWidth, drawHeight, null)
            // Restores the clip before the presence dot is drawn, because the dot reaches into the
            // corner outside the circle.
            g.clip = oldClip
        } ?: run {
            g.color = palette
            g.fillOval(x, y, dimension, dimension)
            val text = initials(name)
            // The initials are sized at 34% of the icon and never below 11 points; 46 gives 15.
            g.font = palFont((dimension * 0.34).toInt().coerceAtLeast(11), true)
            g.color = Color.WHITE
            val metrics = g.fontMetrics
            g.drawString(
                text,
                x + (dimension - metrics.stringWidth(text)) / 2,
                y + (dimension - metrics.height) / 2 + metrics.ascent
            )
        }

        if (online) {
            // The dot is a quarter of the icon, 11 pixels at 46. The white disc is 2 pixels wider
            // and starts 1 pixel earlier, which leaves a 1-pixel ring.
            val dot = (dimension * 0.25).toInt()
            g.color = Color.WHITE
            g.fillOval(x + dimension - dot - 1, y + dimension - dot - 1, dot + 2, dot + 2)
            g.color = PalColors.GREEN
            g.fillOval(x + dimension - dot, y + dimension - dot, dot, dot)
        }
        g.dispose()
    }

    private companion object {
        private val AVATAR_COLORS = listOf(
            Color(0x0a63f5),
            Color(0x119c35),
            Color(0x6b46d8),
            Color(0xcb5a16),
            Color(0x087e8b)
        )
        private val DEFAULT_AVATARS = LinkedHashMap<String, BufferedImage?>()
        private val DEFAULT_AVATAR_RESOURCES = listOf(
            "avatar_alexey.png",
            "avatar_anastasia.png",
            "avatar_anna.png",
            "avatar_dmitry.png",
            "avatar_elena.png",
            "avatar_irina.png",
            "avatar_ivan.png",
            "avatar_maria.png",
            "avatar_nikolay.png",
            "avatar_olga.png",
            "avatar_sasha.png",
            "avatar_sergey.png"
        )

        fun defaultAvatarImage(key: String, seed: Int): BufferedImage? {
            // Makes keys case-insensitive and accepts them with or without the file affixes;
            // "Avatar_Anna.PNG" becomes "anna".
            val normalized = key.lowercase().removePrefix("avatar_").removeSuffix(".png")
            // Gender keys map to fixed files and known names map to their own file. Any other key
            // uses floorMod on the seed, which stays non-negative for negative hashes; seed -5
            // gives index 7, "avatar_maria.png".
            val resource = when (normalized) {
                "female" -> "avatar_anna.png"
                "male" -> "avatar_sergey.png"
                "anna", "anastasia", "alexey", "dmitry", "elena", "irina", "ivan", "maria", "nikolay", "olga", "sasha", "sergey" -> "avatar_$normalized.png"
                else -> DEFAULT_AVATAR_RESOURCES[Math.floorMod(seed, DEFAULT_AVATAR_RESOURCES.size)]
            }
            return DEFAULT_AVATARS.getOrPut(resource) {
                // Reads the picture through the context class loader; a resource that is not found
                // yields null.
                Thread.currentThread().contextClassLoader.getResourceAsStream(resource)?.use { stream ->
                    ImageIO.read(stream)
                }
            }
        }
    }
}
