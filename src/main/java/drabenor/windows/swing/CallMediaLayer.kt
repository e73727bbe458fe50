/*
 * Shows a call's main video component filling the layer, with an optional preview floating above
 * it that the user can drag. setMedia swaps the two children onto separate layers and hooks drag
 * listeners onto the preview. doLayout sizes both children from the layer's size on every resize
 * and drag. The shared previewLocation is null until the first drag, so the preview sits in the
 * top-right corner until then and stays where it was dropped afterwards.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.JComponent
import javax.swing.JLayeredPane

internal class CallMediaLayer : JLayeredPane() {
    private var main: Component? = null
    private var preview: Component? = null
    private var previewLocation: Point? = null
    private var dragOffset: Point? = null

    init {
        isOpaque = false
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent?) {
                // The layer has no layout manager doing this, so a resize must call doLayout
                // directly to refit both children.
                doLayout()
            }
        })
    }

    /**
     * Identity checks skip the remove/add churn when the same components are passed again, and
     * passing null removes any current preview.
     */
    fun setMedia(main: Component, preview: Component?) {
        if (this.main !== main) {
            this.main?.let(::remove)
            this.main = main
            add(main, DEFAULT_LAYER)
        }
        if (this.preview !== preview) {
            this.preview?.let(::remove)
            this.preview = preview
            if (preview != null) {
                add(preview, PALETTE_LAYER)
                installPreviewDrag(preview)
            }
        }
        revalidate()
        repaint()
    }

    override fun doLayout() {
        main?.setBounds(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))
        val overlay = preview ?: return

        // The preview is 28% of the width, clamped to 170–300 and never wider than the layer, with
        // a 16:9 height of at least 108: width 1000 gives 280×157, width 400 gives 170×108.
        val overlayWidth = (width * 0.28).toInt().coerceIn(170, 300).coerceAtMost(width.coerceAtLeast(1))
        val overlayHeight = (overlayWidth * 9 / 16).coerceAtLeast(108).coerceAtMost(height.coerceAtLeast(1))
        val margin = 16
        // Without a dragged location the preview goes 16px in from the top-right corner, for
        // example (704, 16) at width 1000.
        val available = previewLocation ?: Point((width - overlayWidth - margin).coerceAtLeast(0), margin.coerceAtMost((height - overlayHeight).coerceAtLeast(0)))
        val maxX = (width - overlayWidth).coerceAtLeast(0)
        val maxY = (height - overlayHeight).coerceAtLeast(0)
        val clamped = Point(available.x.coerceIn(0, maxX), available.y.coerceIn(0, maxY))
        // Storing the clamped point of a dragged location keeps the preview inside after the layer
        // shrinks, and later layouts start from it.
        if (previewLocation != null) previewLocation = clamped
        overlay.setBounds(clamped.x, clamped.y, overlayWidth, overlayHeight)
    }

    private fun installPreviewDrag(component: Component) {
        // Only JComponents carry the marker, so a preview that is removed and added again keeps a
        // single set of listeners.
        if (component is JComponent && component.getClientProperty(PREVIEW_DRAG_INSTALLED) == true) {
            return
        }
        if (component is JComponent) {
            component.putClientProperty(PREVIEW_DRAG_INSTALLED, true)
        }
        component.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) {
                if (event.button == MouseEvent.BUTTON1) {
                    dragOffset = event.point
                }
            }

            override fun mouseReleased(event: MouseEvent?) {
                dragOffset = null
            }
        })
        component.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(event: MouseEvent) {
                val offset = dragOffset ?: return
                // The new origin is the preview's current origin plus how far the cursor has moved
                // since the press point; doLayout then clamps it inside the layer.
                previewLocation = Point(
                    component.x + event.x - offset.x,
                    component.y + event.y - offset.y,
                )
                doLayout()
                repaint()
            }
        })
    }

    private companion object {
        const val PREVIEW_DRAG_INSTALLED = "drabenor.call.preview-drag-installed"
    }
}
