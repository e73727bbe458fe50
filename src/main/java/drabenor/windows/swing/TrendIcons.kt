package drabenor.windows.swing

import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.Icon

private object TrendIcons {
    /**
     * Throws IllegalArgumentException on first access if the image is missing or unreadable.
     */
    val image: BufferedImage = requireNotNull(
        ImageIO.read(requireNotNull(TrendIcons::class.java.getResourceAsStream("/drabenor_trends.png")))
    )

    val icons = mutableMapOf<Int, Icon>()
}
