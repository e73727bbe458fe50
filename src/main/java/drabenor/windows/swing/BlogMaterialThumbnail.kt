/*
 * Paints a rounded 300x145 preview for a blog material. The preview is the first available image
 * or video attachment, scaled to cover the panel, or a centred format glyph while no image is
 * available. refreshMedia fetches the preview from the controller again and repaints.
 * paintComponent draws on a copy of the Graphics, clipped to rounded corners, and disposes of it
 * at the end. A play badge is overlaid only when the attachment is a video and its preview image
 * is loaded.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.JPanel

import org.json.JSONObject

import drabenor.windows.model.PalAttachment
import drabenor.windows.model.isImageMedia
import drabenor.windows.model.isVideoMedia
import drabenor.windows.state.DesktopController

internal class BlogMaterialThumbnail(
    private val controller: DesktopController,
    material: JSONObject,
) : JPanel(), MediaRefreshable {
    /**
     * Null when no attachment is both available and image or video media, which leaves the glyph
     * placeholder as the only content.
     */
    private val attachment: PalAttachment? =
        blogMaterialAttachments(material).firstOrNull {
            it.available && (isImageMedia(it) || isVideoMedia(it))
        }
    private val format: BlogFormat = blogMaterialFormat(material)
    private var image: BufferedImage? = null

    init {
        isOpaque = false
        preferredSize = Dimension(300, 145)
        minimumSize = Dimension(120, 145)
        refreshMedia()
    }

    override fun refreshMedia() {
        // A null attachment or a preview not yet returned leaves image null, so the next paint
        // shows the glyph instead.
        image = attachment?.let(controller::attachmentPreviewImage)
        repaint()
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // Working on a copy keeps the clip and rendering hints from leaking into the Graphics that
        // Swing reuses for other components.
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR,
        )
        g.clip(
            RoundRectangle2D.Double(
                0.0, 0.0, width.toDouble(), height.toDouble(), 14.0, 14.0,
            ),
        )
        g.color = PalColors.BACKGROUND
        g.fillRect(0, 0, width, height)
        val source = image
        if (source != null) {
            // Scale to cover the whole thumbnail, cropping the overflow centrally.
            val scale = maxOf(
                width.toDouble() / source.width,
                height.toDouble() / source.height,
            )
            val drawWidth = (source.width * scale).toInt()
            val drawHeight = (source.height * scale).toInt()
            g.drawImage(
                source,
                (width - drawWidth) / 2,
                (height - drawHeight) / 2,
                drawWidth,
                drawHeight,
                null,
            )
        } else {
            val glyph =
                when (format) {
                    // Video, short and live formats share the video glyph, audio gets the music
                    // glyph, and every other format gets the file glyph.
                    BlogFormat.VIDEO, BlogFormat.SHORT, BlogFormat.LIVE -> Glyph.VIDEO
                    BlogFormat.AUDIO -> Glyph.MUSIC
                    else -> Glyph.FILE
                }
            LineIcon(glyph, PalColors.BLUE, 40)
                .paintIcon(this, g, (width - 40) / 2, (height - 40) / 2)
        }
        // Translucent 40px circle centred on the panel, with a right-pointing triangle 22px tall
        // spanning from 6px left to 10px right of centre.
        if (attachment?.let(::isVideoMedia) == true && image != null) {
            g.color = Color(0, 0, 0, 110)
            g.fillOval(width / 2 - 20, height / 2 - 20, 40, 40)
            g.color = Color.WHITE
            val xPoints = intArrayOf(
                width / 2 - 6,
                width / 2 - 6,
                width / 2 + 10,
            )
            val yPoints = intArrayOf(
                height / 2 - 11,
                height / 2 + 11,
                height / 2,
            )
            g.fillPolygon(xPoints, yPoints, 3)
        }
        g.dispose()
    }
}
