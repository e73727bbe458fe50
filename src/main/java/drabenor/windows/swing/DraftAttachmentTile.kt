/*
 * Draws one fixed 82x100 tile for a file attached to a draft. The tile shows either a scaled
 * preview image or a drawn type cover, with an optional spoiler veil, a play badge and a menu-dots
 * badge. The lowercased file extension, checked against the shared extension sets, fixes the tile
 * kind once at construction. That kind drives the tooltip, the cover label, the glyph and whether
 * the spoiler item is added to the popup menu. Clicks, Enter, Delete and Shift+F10 only call the
 * supplied callbacks or show the popup. Hover is the only state the tile changes itself, and each
 * change repaints.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.io.File

import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

class DraftAttachmentTile(
    private val file: File,
    private val preview: Icon?,
    private val hidden: Boolean,
    private val presentation: String,
    private val onOpen: () -> Unit,
    onToggleHidden: () -> Unit,
    onRemove: () -> Unit,
) : JComponent() {
    private val extension = file.extension.lowercase()
    /**
     * Visual covers both images and videos; it gates the spoiler menu item and picks the blue
     * cover fill.
     */
    private val visual = extension in DRAFT_IMAGE_EXTENSIONS || extension in DRAFT_VIDEO_EXTENSIONS
    private val video = extension in DRAFT_VIDEO_EXTENSIONS
    /**
     * Only the exact presentation value "video_note" gives the circular shape.
     */
    private val circular = presentation == "video_note"
    private val menu = JPopupMenu().apply {
        // The spoiler item exists only for visual, non-circular tiles, and its label is fixed by
        // hidden when the tile is built.
        if (visual && !circular) {
            add(JMenuItem(if (hidden) "Убрать спойлер" else "Скрыть под спойлер").apply {
                foreground = PalColors.INK
                font = palFont(12)
                addActionListener { onToggleHidden() }
            })
        }
        add(JMenuItem("Удалить").apply {
            foreground = PalColors.DANGER
            font = palFont(12)
            addActionListener { onRemove() }
        })
    }

    private var hovered = false

    init {
        // Equal preferred, minimum and maximum sizes pin the tile, because every shape and offset
        // in painting is hard-coded to 82x100.
        preferredSize = Dimension(82, 100)
        minimumSize = preferredSize
        maximumSize = preferredSize
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        isFocusable = true
        accessibleContext?.accessibleName = file.name
        // These bindings fire only while the tile has focus, which is why it is focusable and a
        // click requests focus.
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "open")
        actionMap.put("open", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = onOpen()
        })
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("DELETE"), "remove")
        actionMap.put("remove", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = onRemove()
        })
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("shift F10"), "menu")
        actionMap.put("menu", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = menu.show(this@DraftAttachmentTile, 0, height)
        })
        toolTipText = when {
            circular -> "Палкруг"
            video -> "Видео"
            extension in DRAFT_IMAGE_EXTENSIONS -> "Фото"
            extension in DRAFT_AUDIO_EXTENSIONS -> "Аудио"
            else -> "Документ"
        }
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                requestFocusInWindow()
                // Right click or a click on the menu dots in the top-right corner opens the menu.
                if (SwingUtilities.isRightMouseButton(event) || event.x >= width - 29 && event.y <= 31)
                    menu.show(this@DraftAttachmentTile, width - 30, 28)
                else if (SwingUtilities.isLeftMouseButton(event)) onOpen()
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
    }

    override fun paintComponent(graphics: Graphics) {
        // Painting works on a copy so the clip, stroke and hints do not leak into later painting,
        // and the copy is disposed at the end.
        val g = graphics.create() as Graphics2D
        applyDraftQuality(g)
        // The circle is 80x80 at y 9 to 89, centred in the 100-pixel height; the rounded rectangle
        // is inset by 1 pixel.
        val shape = if (circular) Ellipse2D.Double(1.0, 9.0, 80.0, 80.0) else RoundRectangle2D.Double(1.0, 1.0, 80.0, 98.0, 13.0, 13.0)
        val oldClip = g.clip
        g.clip(shape)
        // Only ImageIcon previews are drawn as images; any other icon falls back to the drawn
        // cover.
        val image = (preview as? ImageIcon)?.image
        if (image != null) {
            val sourceWidth = (preview as ImageIcon).iconWidth.coerceAtLeast(1)
            val sourceHeight = preview.iconHeight.coerceAtLeast(1)
            // Taking the larger ratio fills both sides and lets the clip crop the rest: a 200x100
            // preview gives ratios 0.41 and 1.0, so it is drawn 200x100 at x -59.
            val scale = maxOf(width.toDouble() / sourceWidth, height.toDouble() / sourceHeight)
            val scaledWidth = (sourceWidth * scale).toInt().coerceAtLeast(width)
            val scaledHeight = (sourceHeight * scale).toInt().coerceAtLeast(height)
            g.drawImage(image, (width - scaledWidth) / 2, (height - scaledHeight) / 2, scaledWidth, scaledHeight, null)
        } else drawDraftDocumentCover(g)
        if (hidden) drawSpoiler(g)
        g.clip = oldClip
        // Hidden takes priority over hover for the border colour.
        g.color = if (hidden) PalColors.MUTED else if (hovered) PalColors.BLUE else PalColors.LINE
        g.stroke = BasicStroke(if (hovered) 2f else 1f)
        g.draw(shape)
        if (video) drawPlay(g)
        drawMenuDots(g)
        g.dispose()
    }

    private fun drawDraftDocumentCover(g: Graphics2D) {
        g.color = if (visual) PalColors.SURFACE_BLUE else Color(0xF8FAFD)
        g.fillRect(0, 0, width, height)
        val type = when {
            circular -> "ПАЛКРУГ"
            video -> "ВИДЕО"
            extension in DRAFT_IMAGE_EXTENSIONS -> "ФОТО"
            extension in DRAFT_AUDIO_EXTENSIONS -> "АУДИО"
            // Unknown extensions show at most five uppercase letters, so only the seven-letter
            // circular label gets the smaller font.
            extension.isNotBlank() -> extension.uppercase().take(5)
            else -> "ФАЙЛ"
        }
        g.color = PalColors.BLUE
        g.font = palFont(if (type.length > 5) 8 else 10, bold = true)
        g.drawString(type, 9, 20)
        g.color = PalColors.LINE
        // Each pair is a y offset and a bar width for four placeholder text lines; this width
        // shadows the component width.
        listOf(34 to 62, 43 to 54, 52 to 59, 61 to 43).forEach { (y, width) -> g.fillRoundRect(9, y, width, 3, 3, 3) }
        val glyph = when {
            video -> Glyph.MOVIE
            extension in DRAFT_IMAGE_EXTENSIONS -> Glyph.MEDIA
            extension in DRAFT_AUDIO_EXTENSIONS -> Glyph.MUSIC
            else -> Glyph.FILE
        }
        LineIcon(glyph, PalColors.BLUE, 23).paintIcon(this, g, 9, height - 33)
    }

    private fun drawSpoiler(g: Graphics2D) {
        g.color = Color(216, 222, 232, 236)
        g.fillRect(0, 0, width, height)
        // Fixed quadratic formulas place the 70 specks identically on every repaint, and
        // coerceAtLeast(1) avoids a zero modulus; for index 2 the speck lands at 146 % 82 = 64 and
        // 194 % 100 = 94.
        repeat(70) { index ->
            val x = (index * 47 + index * index * 13) % width.coerceAtLeast(1)
            val y = (index * 83 + index * index * 7) % height.coerceAtLeast(1)
            // Every third speck is light and the rest are dark.
            g.color = if (index % 3 == 0) Color(255, 255, 255, 185) else Color(105, 121, 145, 120)
            g.fillOval(x, y, 2, 2)
        }
        g.color = Color(0x253754)
        g.font = palFont(8, bold = true)
        val text = "СПОЙЛЕР"
        g.drawString(text, (width - g.fontMetrics.stringWidth(text)) / 2, height / 2 + 3)
    }

    private fun drawPlay(g: Graphics2D) {
        g.color = Color(0, 0, 0, 98)
        g.fillOval(width / 2 - 18, height / 2 - 18, 36, 36)
        g.color = Color.WHITE
        // The right-pointing triangle is 14 wide and 20 tall, centred on the 36-pixel disc.
        val xs = intArrayOf(width / 2 - 5, width / 2 - 5, width / 2 + 9)
        val ys = intArrayOf(height / 2 - 10, height / 2 + 10, height / 2)
        g.fillPolygon(xs, ys, 3)
    }

    private fun drawMenuDots(g: Graphics2D) {
        g.color = Color(20, 31, 48, 142)
        g.fillOval(width - 29, 5, 24, 24)
        g.color = Color.WHITE
        repeat(3) { index -> g.fillOval(width - 18, 10 + index * 5, 3, 3) }
    }
}
