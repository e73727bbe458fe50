/*
 * Paints a media item's picture, either a preview scaled to cover the panel or a centred glyph,
 * then draws several overlays on top. These are text overlays, a play disc for video, a corner
 * ownership/visibility marker, a favourite star, a duration pill and a selection outline. Spoiler
 * items never show their image or play disc. doLayout places the child buttons: controls named
 * "mediaVisibility-…" go top-left and all others go top-right, each 29×29.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel
import kotlin.math.max
import kotlin.math.roundToInt

import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.isVideoMedia
import drabenor.windows.state.DesktopController

internal class MediaTilePicture(
    private val item: PalMediaItem,
    private val controller: DesktopController,
    private val selectedId: String
) : JPanel(null) {
    override fun paintComponent(graphics: Graphics) {
        // Paints on a copy so hints, clip, font and stroke changes don't leak to the caller; the
        // copy is disposed at the end.
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.color = Color(0xE8F1FB)
        g.fillRect(0, 0, width, height)
        val preview = when {
            item.spoiler -> null
            // If the thumbnail yields no image, the attachment's own preview is tried.
            item.thumbnail != null -> controller.attachmentPreviewImage(item.thumbnail) ?: controller.attachmentPreviewImage(item.attachment)
            else -> controller.attachmentPreviewImage(item.attachment)
        }
        if (preview != null) {
            val clip = g.clip
            val round = item.attachment.presentation == "video_note"
            val diameter = (width - 12).coerceAtLeast(1)
            // A video note is clipped to a circle 6px in from each side and centred vertically.
            if (round) g.clip(java.awt.geom.Ellipse2D.Float(6f, (height - diameter) / 2f, diameter.toFloat(), diameter.toFloat()))
            // Cover scaling takes the larger ratio so the image fills the area and the overflow is
            // cropped. For example, a 108×144 panel and a 200×100 image give max(0.54, 1.44) =
            // 1.44, so the image is drawn at 288×144 from x = -90.
            val scale = if (round) max(diameter.toDouble() / preview.width, diameter.toDouble() / preview.height)
            else max(width.toDouble() / preview.width, height.toDouble() / preview.height)
            val scaledWidth = (preview.width * scale).roundToInt()
            val scaledHeight = (preview.height * scale).roundToInt()
            g.drawImage(preview, (width - scaledWidth) / 2, (height - scaledHeight) / 2, scaledWidth, scaledHeight, null)
            // The clip is restored so the overlays below aren't cut to the circle.
            g.clip = clip
            item.textOverlays.forEach { overlay ->
                g.font = Font(overlay.fontFamily.ifBlank { "Segoe UI" }, Font.BOLD, (14 * overlay.scale).toInt().coerceIn(10, 48))
                g.color = parseHex(overlay.color, Color.WHITE)
                // x and y are fractions of the panel size. The baseline is at least the font
                // height so the text isn't drawn above the top edge.
                g.drawString(overlay.text, (overlay.x.coerceIn(0f, 1f) * width).toInt(), (overlay.y.coerceIn(0f, 1f) * height).toInt().coerceAtLeast(g.font.size))
            }
        } else LineIcon(if (item.spoiler) Glyph.VISIBILITY else item.mediaGlyph(), item.mediaAccent(), 30)
            .paintIcon(this, g, (width - 30) / 2, (height - 30) / 2)
        if (isVideoMedia(item.attachment) && !item.spoiler) {
            g.color = Color(0, 0, 0, 130)
            g.fillOval((width - 32) / 2, (height - 32) / 2, 32, 32)
            LineIcon(Glyph.PLAY, Color.WHITE, 21).paintIcon(this, g, (width - 21) / 2, (height - 21) / 2)
        }
        // This dark disc sits under the top-right menu button.
        g.color = Color(0, 0, 0, 140)
        g.fillOval(width - 28, 3, 24, 24)
        if (item.ownerId == controller.session?.user?.id) {
            g.color = Color(255, 255, 255, 230)
            // The white disc occupies the same 29×29 area at (2,2) that doLayout gives a
            // visibility control.
            g.fillOval(2, 2, 29, 29)
        } else {
            // Items owned by someone else get a dark disc with an eye icon showing whether the
            // item is public.
            g.fillOval(4, 4, 22, 22)
            LineIcon(if (item.visibility == "profile") Glyph.VISIBILITY else Glyph.VISIBILITY_OFF, Color.WHITE, 16).paintIcon(this, g, 7, 7)
        }
        // Drawn at y = 30, just below the top-left marker.
        if (item.favorite) LineIcon(Glyph.STAR, Color(0xD49A16), 16).paintIcon(this, g, 6, 30)
        if (item.durationSeconds > 0) {
            val label = item.formattedDuration()
            g.font = palFont(11, true)
            g.color = Color(0, 0, 0, 160)
            // The pill's width follows the label's measured width plus 10px of padding.
            g.fillRoundRect(3, height - 22, g.fontMetrics.stringWidth(label) + 10, 19, 5, 5)
            g.color = Color.WHITE
            g.drawString(label, 8, height - 8)
        }
        if (item.id == selectedId) {
            g.color = PalColors.BLUE
            g.stroke = BasicStroke(3f)
            g.drawRect(1, 1, width - 3, height - 3)
        }
        g.dispose()
    }
    override fun doLayout() = components.forEach { control ->
        val left = control.name?.startsWith("mediaVisibility-") == true
        control.setBounds(if (left) 2 else (width - 30).coerceAtLeast(0), 2, 29, 29)
    }
}
