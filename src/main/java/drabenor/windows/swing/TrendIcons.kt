package drabenor.windows.swing

import java.awt.Image
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon

private object TrendIcons {
    /**
     * Throws IllegalArgumentException on first access if the image is missing or unreadable.
     */
    val image: BufferedImage = requireNotNull(
        ImageIO.read(requireNotNull(TrendIcons::class.java.getResourceAsStream("/drabenor_trends.png")))
    )

    val icons = mutableMapOf<Int, Icon>()
}

/**
 * The trends mark scaled to a square of the given size; each size is scaled once.
 */
internal fun trendsIcon(size: Int): Icon = TrendIcons.icons.getOrPut(size) {
    ImageIcon(TrendIcons.image.getScaledInstance(size, size, Image.SCALE_SMOOTH))
}
