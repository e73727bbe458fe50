package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * Media tile. Clicking it toggles selection, and preview opens by right-click, the bottom-left
 * corner or Enter. The badge shows the selection number.
 */
internal class RecentMediaTile(
    item: RecentMedia,
    onToggle: (File) -> Unit,
    onPreview: (File) -> Unit
) : JPanel(BorderLayout()) {
    private val video = item.file.extension.lowercase() in VIDEO_EXTENSIONS
    private val thumbnail = item.thumbnail
    private val fallbackIcon = LineIcon(if (video) Glyph.MOVIE else Glyph.MEDIA, PalColors.BLUE, 42)
    private val playIcon = LineIcon(Glyph.PLAY, Color.WHITE, 25)
    private val previewIcon = LineIcon(Glyph.SEARCH, Color.WHITE, 18)
    private var hovered = false
    private var number: Int? = null

    init {
        isOpaque = false
        isFocusable = true
        accessibleContext.accessibleName = item.file.name
        preferredSize = Dimension(166, 124)
        toolTipText = if (video) "Видео" else "Фото"
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                when {
                    SwingUtilities.isRightMouseButton(event) -> onPreview(item.file)
                    // This 40px corner covers the preview badge drawn at (8, height - 32). It is
                    // checked before the left-button case, so any button here previews, even when
                    // the badge is hidden.
                    event.x <= 40 && event.y >= height - 40 -> onPreview(item.file)
                    // Only single clicks toggle, so the second event of a double-click doesn't
                    // undo the first.
                    SwingUtilities.isLeftMouseButton(event) && event.clickCount == 1 -> {
                        requestFocusInWindow()
                        onToggle(item.file)
                    }
                }
            }

            override fun mouseEntered(event: MouseEvent) {
                hovered = true
                repaint()
            }

            override fun mouseExited(event: MouseEvent) {
                hovered = false
                repaint()
            }
        })
        registerKeyboardAction(
            { onToggle(item.file) },
            KeyStroke.getKeyStroke("SPACE"),
            JComponent.WHEN_FOCUSED
        )
        registerKeyboardAction(
            { onPreview(item.file) },
            KeyStroke.getKeyStroke("ENTER"),
            JComponent.WHEN_FOCUSED
        )
    }

    fun setSelectionNumber(value: Int?) {
        number = value
        repaint()
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // Hints, clip and stroke are set on a copy, so they never leak into the caller's Graphics.
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC
        )
        // Bounds are inset so the 2px border fits on the right and bottom. At 166x124 this gives
        // (1, 1, 163, 121). The minimum of 1 keeps tiny sizes valid.
        val imageBounds = Rectangle(1, 1, (width - 3).coerceAtLeast(1), (height - 3).coerceAtLeast(1))
        val oldClip = g.clip
        g.clipRoundRect(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, 14, 14)
        if (thumbnail != null) {
            drawCover(g, thumbnail, imageBounds)
        } else {
            g.color = PalColors.SURFACE_BLUE
            g.fillRect(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height)
            fallbackIcon.paintIcon(
                this,
                g,
                (width - fallbackIcon.iconWidth) / 2,
                (height - fallbackIcon.iconHeight) / 2
            )
        }
        // The rounded clip is removed here, otherwise half of the border stroke would be clipped
        // away.
        g.clip = oldClip
        // Selection wins over hover for both the colour and the thicker stroke.
        g.color = if (number != null) PalColors.BLUE else if (hovered) PalColors.DEEP_BLUE else PalColors.LINE
        g.stroke = BasicStroke(if (number != null || hovered) 2f else 1f)
        g.drawRoundRect(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, 14, 14)
        if (video) {
            g.color = Color(0, 0, 0, 104)
            g.fillOval(width / 2 - 20, height / 2 - 20, 40, 40)
            playIcon.paintIcon(this, g, width / 2 - 12, height / 2 - 12)
        }
        if (hovered && thumbnail != null) {
            g.color = Color(0, 0, 0, 92)
            g.fillOval(8, height - 32, 25, 25)
            previewIcon.paintIcon(this, g, 11, height - 29)
        }
        val selected = number
        g.color = if (selected != null) PalColors.BLUE else Color(20, 31, 48, 92)
        g.fillOval(width - 32, 7, 25, 25)
        g.color = Color.WHITE
        g.stroke = BasicStroke(1.5f)
        g.drawOval(width - 32, 7, 25, 25)
        if (selected != null) {
            g.color = Color.WHITE
            g.font = palFont(11, true)
            val label = selected.toString()
            val metrics = g.fontMetrics
            // Centres the label on the badge, whose centre is x ≈ width - 19.5. Baseline 24
            // roughly centres 11pt digits in the 7..32 band.
            g.drawString(label, width - 19 - metrics.stringWidth(label) / 2, 24)
        }
        g.dispose()
    }
}
