/*
 * Stacks a media panel, a layer that paints text overlays, a gradient footer holding the caption
 * and optional controls, a header and a centered status component, all in a null layout positioned
 * by doLayout. The lettering layer fits a box of mediaAspect inside the panel and paints overlays
 * clipped to it. controlsVisible shows the header and controls together and moves the footer above
 * composerInset.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.math.min
import kotlin.math.roundToInt
import drabenor.windows.model.PalCardTextOverlay

internal class StoryMediaOverlay(
    private val media: JPanel,
    val caption: StoryCaptionPanel,
    private val header: JComponent,
    private val mediaStatus: JComponent,
) : JPanel(null) {
    /**
     * The footer itself stays visible either way. doLayout lifts it by composerInset only while
     * this is true.
     */
    var controlsVisible = false
        set(value) {
            field = value
            header.isVisible = value
            controls?.isVisible = value
            revalidate()
            repaint()
        }
    private var controls: JComponent? = null
    private val footer = StoryMediaFooter(BorderLayout()).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(18, 0, 2, 0)
    }
    var composerInset: Int = 0
        set(value) {
            field = value
            revalidate()
            repaint()
        }
    var overlays: List<PalCardTextOverlay> = emptyList()
        set(value) {
            field = value
            repaint()
        }
    /**
     * Width over height of the media. Zero or negative values are ignored, so the fit math in
     * lettering never divides by zero.
     */
    var mediaAspect: Double = 9.0 / 16.0
        set(value) {
            if (value > 0) {
                field = value
                repaint()
            }
        }
    private val lettering = object : JComponent() {
        override fun paintComponent(graphics: Graphics) {
            // Centers the largest box of that ratio. At 400x400 with 9/16, width is min(400, 225)
            // = 225 and height is min(400, 711) = 400, so overlays paint in a 225x400 box shifted
            // 87 pixels right.
            val fitWidth = min(width.toDouble(), height * mediaAspect).roundToInt()
            val fitHeight = min(height.toDouble(), width / mediaAspect).roundToInt()
            val mediaGraphics = graphics.create() as Graphics2D
            mediaGraphics.translate((width - fitWidth) / 2, (height - fitHeight) / 2)
            mediaGraphics.clipRect(0, 0, fitWidth, fitHeight)
            applyMediaQuality(mediaGraphics)
            paintCardTextOverlays(mediaGraphics, overlays, fitWidth, fitHeight)
            mediaGraphics.dispose()
        }
    }

    init {
        caption.border = BorderFactory.createEmptyBorder(0, 14, 4, 14)
        footer.add(caption, BorderLayout.NORTH)
        name = "storyMediaOverlay"
        background = Color.BLACK
        add(media)
        add(lettering)
        add(footer)
        add(header)
        add(mediaStatus)
        header.isVisible = false
        // Each call moves a component to index 0, the topmost, so the last call wins. The status
        // ends on top, then header, footer and lettering, with media at the bottom.
        setComponentZOrder(lettering, 0)
        setComponentZOrder(footer, 0)
        setComponentZOrder(header, 0)
        setComponentZOrder(mediaStatus, 0)
    }

    /**
     * Removes whatever already sits in the footer's south slot, so repeated calls leave one set of
     * controls. The new controls take the current controlsVisible.
     */
    fun setControls(controls: JComponent) {
        val layout = footer.layout as BorderLayout
        layout.getLayoutComponent(BorderLayout.SOUTH)?.let(footer::remove)
        this.controls = controls
        controls.isVisible = controlsVisible
        footer.add(controls, BorderLayout.SOUTH)
        revalidate()
        repaint()
    }

    /**
     * Converts the point from source coordinates into each component and tests only the visible
     * ones, so a point over hidden chrome counts as outside.
     */
    fun controlsContain(source: Component, x: Int, y: Int): Boolean =
        (footer.isVisible && footer.contains(SwingUtilities.convertPoint(source, x, y, footer))) ||
            (header.isVisible && header.contains(SwingUtilities.convertPoint(source, x, y, header))) ||
            (mediaStatus.isVisible && mediaStatus.contains(SwingUtilities.convertPoint(source, x, y, mediaStatus)))

    override fun doLayout() {
        media.setBounds(0, 0, width, height)
        lettering.setBounds(0, 0, width, height)
        // Capped at the panel height, but with the composer inset added footerY can still go above
        // zero.
        val footerHeight = min(footer.preferredSize.height, height)
        // While controls are shown, the footer sits above the composer inset.
        val footerY = height - footerHeight - if (controlsVisible) composerInset else 0
        footer.setBounds(0, footerY, width, footerHeight)
        header.setBounds(0, 0, width, header.preferredSize.height)
        val statusSize = mediaStatus.preferredSize
        // Centered and never wider than the panel; the height is not capped.
        mediaStatus.setBounds(
            (width - min(statusSize.width, width)) / 2,
            (height - statusSize.height) / 2,
            min(statusSize.width, width),
            statusSize.height,
        )
    }
}
