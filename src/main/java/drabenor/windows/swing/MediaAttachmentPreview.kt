/*
 * Shows a clickable thumbnail for an image or video attachment, either at a fixed size or scaled
 * to the parent's width. It can be clipped to a rounded rectangle or a circle, and a spoiler cover
 * can hide it until clicked. The controller supplies a still preview through refreshMedia. For
 * videos, a Swing timer that runs only while the panel is attached asks the controller for frames
 * while the panel is visible in the active window, and painting cycles through them. Clicks first
 * reveal a spoiler, then open the attachment unless its id marks it as local.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.isVideoMedia
import drabenor.windows.state.DesktopController

/**
 * Its size is fixed at previewWidth by previewHeight unless fitToWidth is set.
 */
internal class MediaAttachmentPreview(
    private val controller: DesktopController,
    private val attachment: PalAttachment,
    private val previewWidth: Int,
    private val previewHeight: Int,
    private val circular: Boolean = false,
    private val allowExport: Boolean = true,
    private val fitToWidth: Boolean = false,
    private val cropPreview: Boolean = true,
    private val onOpen: (() -> Unit)? = null
) : JPanel(BorderLayout()), MediaRefreshable {
    /**
     * Holds the still image; it stays null while the spoiler is unrevealed.
     */
    private var preview: BufferedImage? = null
    /**
     * Attachments not marked as spoilers start revealed.
     */
    private var revealed = !attachment.spoiler
    private var frames: List<BufferedImage> = emptyList()
    /**
     * Runs every 120 ms on the event thread, so the repaints it triggers advance frames and the
     * local-upload spinner.
     */
    private val previewTimer = Timer(120) {
        val visible = isShowing && !visibleRect.isEmpty &&
            SwingUtilities.getWindowAncestor(this@MediaAttachmentPreview)?.isActive == true
        refreshAnimatedPreview(visible)
    }
    init {
        isOpaque = false
        isDoubleBuffered = true
        preferredSize = Dimension(previewWidth, previewHeight)
        minimumSize = preferredSize
        maximumSize = preferredSize
        alignmentX = LEFT_ALIGNMENT
        // A width change must trigger revalidate so the layout queries getPreferredSize again with
        // the new parent width. Comparing with previousWidth skips resizes that only change the
        // height.
        if (fitToWidth) {
            addComponentListener(object : ComponentAdapter() {
                private var previousWidth = -1
                override fun componentResized(event: ComponentEvent?) {
                    if (width != previousWidth) {
                        previousWidth = width
                        revalidate()
                    }
                }
            })
        }
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = if (circular) "Воспроизвести ПалКруг" else if (isVideoMedia(attachment)) "Открыть видео" else "Открыть изображение"
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(event) || event.clickCount != 1 || event.isPopupTrigger) return
                // The first click on a hidden spoiler only reveals and loads it; opening needs a
                // second click.
                if (!revealed) { revealed = true; refreshMedia(); return }
                // Local attachments cannot be opened yet.
                if (attachment.id.startsWith("local:")) return
                // A supplied onOpen replaces the default viewer.
                onOpen?.invoke() ?: openAttachmentPreview(this@MediaAttachmentPreview, controller, attachment, allowExport, true)
            }
        })
        refreshMedia()
    }

    /** Загружает кадры превью видео, пока компонент виден в активном окне, иначе сбрасывает их. */
    internal fun refreshAnimatedPreview(visible: Boolean) {
        if (visible) {
            // Circular and local attachments never fetch frames. For them, and while hidden, the
            // list keeps its last value, usually empty.
            if (revealed && !circular && isVideoMedia(attachment) && !attachment.id.startsWith("local:"))
                frames = controller.attachmentVideoPreviewFrames(attachment)
            // Local attachments repaint on every tick so their spinner keeps turning.
            if (frames.isNotEmpty() || attachment.id.startsWith("local:")) repaint()
        } else frames = emptyList()
    }

    override fun addNotify() {
        super.addNotify()
        // The timer only runs for videos, and removeNotify stops it.
        if (isVideoMedia(attachment)) previewTimer.start()
    }

    override fun removeNotify() {
        previewTimer.stop()
        frames = emptyList()
        super.removeNotify()
    }

    /** Растягивает превью по ширине родителя, сохраняя пропорции previewWidth к previewHeight. */
    override fun getPreferredSize(): Dimension {
        if (!fitToWidth) return super.getPreferredSize()
        val availableWidth = parent?.width?.takeIf { it > 0 } ?: previewWidth
        val parentInsets = parent?.insets
        // For example, a parent 200 wide with no insets and a 320 by 180 preview gives a width of
        // 200 and a height of 112.5, which rounds to 113. A wider parent is capped at 320.
        val width = (availableWidth - (parentInsets?.left ?: 0) - (parentInsets?.right ?: 0))
            .coerceIn(1, previewWidth)
        val height = (width * previewHeight.toDouble() / previewWidth).roundToInt().coerceAtLeast(1)
        return Dimension(width, height)
    }
    override fun getMinimumSize(): Dimension = if (fitToWidth) Dimension(1, 1) else super.getMinimumSize()
    /**
     * Keeping the maximum equal to the preferred size stops size-respecting layouts from
     * stretching the panel beyond its aspect ratio.
     */
    override fun getMaximumSize(): Dimension = if (fitToWidth) getPreferredSize() else super.getMaximumSize()
    override fun refreshMedia() { preview = if (revealed) controller.attachmentPreviewImage(attachment) else null; revalidate(); repaint() }
    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // Clipping and quality hints are applied to a copy so they don't leak into other painting;
        // each exit disposes it.
        val g = graphics.create() as Graphics2D
        applyMediaQuality(g)
        g.clip(if (circular) Ellipse2D.Double(0.0,0.0,width.toDouble(),height.toDouble()) else RoundRectangle2D.Double(0.0,0.0,width.toDouble(),height.toDouble(),12.0,12.0))
        g.color = Color(0xD9EAF7)
        g.fillRect(0, 0, width, height)
        if (!revealed) {
            g.color = PalColors.MUTED
            g.font = palFont(12)
            val text = "Показать вложение"
            g.drawString(text, (width - g.fontMetrics.stringWidth(text)) / 2, height / 2)
            g.dispose()
            return
        }
        // Without cropping, a dark fill shows as bars around the letterboxed image.
        if (!cropPreview) {
            g.color = Color(0x101820)
            g.fillRect(0, 0, width, height)
        }
        // Each frame shows for 900 ms. For example, with 4 frames at 5000 ms, 5000 / 900 = 5 and 5
        // % 4 = 1, so the second frame is drawn.
        val image = frames.takeIf { it.isNotEmpty() }?.let { it[((System.currentTimeMillis() / 900) % it.size).toInt()] } ?: preview
        if (image != null) {
            if (cropPreview) drawCenterCrop(g, image, width, height)
            else {
                // The smaller ratio fits the whole image. For example, a 1000 by 500 image in 300
                // by 300 gets a scale of 0.3, is drawn at 300 by 150, and is offset 75 from the
                // top.
                val scale = min(width.toDouble() / image.width, height.toDouble() / image.height)
                val renderedWidth = (image.width * scale).roundToInt()
                val renderedHeight = (image.height * scale).roundToInt()
                g.drawImage(image, (width - renderedWidth) / 2, (height - renderedHeight) / 2, renderedWidth, renderedHeight, null)
            }
        }
        if (isVideoMedia(attachment)) {
            // The play triangle is 7.5% of the shorter side, at least 8 pixels. For example, 320
            // by 180 gives 13.5, which rounds to 14.
            g.color = Color(255,255,255,225); val cx=width/2; val cy=height/2; val size=(min(width,height)*0.075).roundToInt().coerceAtLeast(8)
            g.fillPolygon(intArrayOf(cx-size/2, cx-size/2, cx+size), intArrayOf(cy-size, cy+size, cy), 3)
            if (attachment.id.startsWith("local:")) {
                val progressSize = 24
                // The ring's angle advances one degree every 4 ms, so it turns once every 1440 ms.
                paintMediaTransferRing(g, (width - progressSize) / 2, height - progressSize - 12, progressSize, null,
                    ((System.currentTimeMillis() / 4) % 360).toInt(), true)
            }
        }
        g.dispose()
    }

    /** Для круглого превью обрезает дочерние компоненты по круглой форме. */
    override fun paintChildren(graphics: Graphics) {
        if (!circular) { super.paintChildren(graphics); return }
        val g = graphics.create() as Graphics2D
        applyMediaQuality(g)
        g.clip(circularMediaShape(width, height))
        super.paintChildren(g)
        g.dispose()
    }

    /** Для круглого превью засчитывает попадание только внутри круга. */
    override fun contains(x: Int, y: Int): Boolean =
        super.contains(x, y) && (!circular || circularMediaShape(width, height).contains(x.toDouble(), y.toDouble()))
}
