/*
 * Building blocks for an appearance settings panel: two fixed groups of header presets, a
 * fixed-height strip that scrolls only sideways, a wrapping hint whose height follows its parent's
 * width, and a rounded picture tile. The tile asks its image supplier for a picture on every
 * paint, so callers change what it shows by changing the supplier's source and repainting. When
 * there is no picture, the tile shows a "+" placeholder. paintAppearanceImage does the cover
 * scaling for the tile and can also be called on its own.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

/**
 * Presets are split into a standard group, which starts with NONE, and a separate premium group.
 */
val standardHeaderPresets = listOf(
    DesktopHeaderPreset.NONE,
    DesktopHeaderPreset.SKY,
    DesktopHeaderPreset.MINT,
    DesktopHeaderPreset.LILAC,
    DesktopHeaderPreset.SUNSET,
)
val premiumHeaderPresets = listOf(
    DesktopHeaderPreset.PLATINUM,
    DesktopHeaderPreset.GOLD,
    DesktopHeaderPreset.SILVER,
    DesktopHeaderPreset.DIAMOND,
    DesktopHeaderPreset.EMERALD,
    DesktopHeaderPreset.SAPPHIRE,
    DesktopHeaderPreset.RUBY,
    DesktopHeaderPreset.AMETHYST,
)

/**
 * Height is pinned by giving the same height to the preferred, minimum and maximum sizes, while
 * width may stretch from 120 up to unbounded in layouts that honour maximum size.
 */
fun appearanceStrip(content: JPanel, height: Int): JScrollPane =
    JScrollPane(content).apply {
        border = null
        isOpaque = false
        viewport.isOpaque = false
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        // Content taller than the given height is clipped, not scrolled.
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
        horizontalScrollBar.unitIncrement = 28
        preferredSize = Dimension(390, height)
        maximumSize = Dimension(Int.MAX_VALUE, height)
        minimumSize = Dimension(120, height)
        alignmentX = Component.LEFT_ALIGNMENT
    }

fun appearanceHint(text: String): JPanel =
    object : JPanel(BorderLayout()) {
        private val body = wrapText(text, 11, PalColors.MUTED, 1)

        init {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(body)
        }

        override fun getPreferredSize(): Dimension {
            // Width is the parent's width minus its left and right insets, with 350 used when
            // there is no parent or it has not been laid out yet; for example, a 300-wide parent
            // with 10 and 10 insets gives 280.
            val available = (parent?.width?.takeIf { it > 0 } ?: 350) - (parent?.insets?.let { it.left + it.right } ?: 0)
            val width = available.coerceAtLeast(80)
            // The body is sized to the target width before its preferred height is read, so a
            // width-dependent body can report its wrapped height.
            body.setSize(width, body.height.coerceAtLeast(1))
            return Dimension(width, body.preferredSize.height.coerceAtLeast(17))
        }

        // Lets the hint stretch sideways but never grow taller than its preferred height.
        override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
    }

fun appearancePicture(image: () -> BufferedImage?): JComponent =
    object : JComponent() {
        override fun paintComponent(graphics: Graphics) {
            // Painting on a copy keeps the clip, colour and font changes away from other painting,
            // and the finally block always disposes of the copy.
            val g = graphics.create() as Graphics2D
            try {
                configureQuality(g)
                // The clip gives the background and the image the same rounded corners, with an
                // arc of 14.
                g.clip(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 14f, 14f))
                g.color = PalColors.SURFACE_BLUE
                g.fillRect(0, 0, width, height)
                val picture = image()
                if (picture != null) {
                    paintAppearanceImage(g, picture, width, height)
                } else {
                    g.color = PalColors.BLUE
                    g.font = palFont(24)
                    g.drawString("+", width / 2 - 8, height / 2 + 8)
                }
            } finally {
                g.dispose()
            }
        }
    }

fun paintAppearanceImage(g: Graphics2D, image: BufferedImage, width: Int, height: Int) {
    if (width <= 0 || height <= 0) return
    // Scale so the image covers the whole area, centered.
    val scale = maxOf(width.toDouble() / image.width, height.toDouble() / image.height)
    // Example: a 200x100 image in a 100x100 area gives scale max(0.5, 1) = 1, so it is drawn
    // 200x100 at x = -50 and the clip crops the sides.
    val drawWidth = (image.width * scale).toInt().coerceAtLeast(1)
    val drawHeight = (image.height * scale).toInt().coerceAtLeast(1)
    g.drawImage(image, (width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight, null)
}
