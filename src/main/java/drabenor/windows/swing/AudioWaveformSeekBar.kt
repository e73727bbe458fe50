/*
 * Shows a fixed pseudo-waveform of rounded bars that works as a seek bar and reports click or drag
 * positions as a playback fraction. Mouse presses and drags both go through seek. seek turns the x
 * coordinate into a fraction of the width, stores it through the clamping, repainting setter and
 * passes the clamped value to onSeek. paintComponent centres the bars across the width and
 * highlights those whose centre lies left of the fraction's position.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D

import javax.swing.JComponent

class AudioWaveformSeekBar(
    private val onSeek: (Double) -> Unit
) : JComponent() {
    var fraction = 0.0
        set(value) {
            field = value.coerceIn(0.0, 1.0)
            repaint()
        }

    init {
        preferredSize = Dimension(225, 30)
        minimumSize = Dimension(120, 30)
        maximumSize = Dimension(Int.MAX_VALUE, 30)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = "Позиция воспроизведения"

        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) {
                seek(event)
            }
        })
        addMouseMotionListener(object : MouseAdapter() {
            override fun mouseDragged(event: MouseEvent) {
                seek(event)
            }
        })
    }

    private fun seek(event: MouseEvent) {
        // Ignores input while disabled and avoids dividing by a zero width.
        if (!isEnabled || width <= 0) return
        // Dragging past either edge gives values below 0 or above 1; both the setter and the
        // onSeek argument clamp them into 0..1.
        val value = event.x.toDouble() / width.toDouble()
        fraction = value
        onSeek(value.coerceIn(0.0, 1.0))
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        val count = WAVE_HEIGHTS.size
        val gap = if (width < 170) 1.25 else 2.2
        // Bar width is clamped between 1.6 and 3.4. For example, at width 225 with 36 bars and gap
        // 2.2 the raw width is (225 - 77) / 36 ≈ 4.11, clamped to 3.4. That gives totalW = 199.4
        // and startX = 12.8.
        val barW = ((width - gap * (count - 1)) / count).coerceIn(1.6, 3.4)
        val totalW = barW * count + gap * (count - 1)
        val startX = ((width - totalW) / 2.0).coerceAtLeast(0.0)
        // activeX is the x coordinate that marks how far playback has moved along the drawn bars.
        val activeX = startX + totalW * fraction

        WAVE_HEIGHTS.forEachIndexed { index, relative ->
            val x = startX + index * (barW + gap)
            // Height runs from 7 pixels upward in proportion to the relative value, capped at
            // height minus 2; at height 30 a value of 0.5 gives 17.5.
            val barH = (7.0 + relative * (height - 9.0)).coerceAtMost(height - 2.0)
            val y = (height - barH) / 2.0
            // A bar counts as played only once its centre is at or before activeX, so at fraction
            // 0 no bar is highlighted.
            val active = x + barW / 2.0 <= activeX
            g.color = when {
                !isEnabled -> Color(207, 218, 232)
                active -> PalColors.BLUE
                else -> Color(184, 207, 234)
            }
            g.fill(RoundRectangle2D.Double(x, y, barW, barH, barW, barW))
        }

        g.dispose()
    }

    private companion object {
        private val WAVE_HEIGHTS = doubleArrayOf(
            0.22, 0.36, 0.58, 0.31, 0.72, 0.48, 0.26, 0.64,
            0.86, 0.43, 0.57, 0.29, 0.76, 0.51, 0.24, 0.68,
            0.39, 0.81, 0.54, 0.32, 0.70, 0.46, 0.27, 0.61,
            0.88, 0.52, 0.34, 0.73, 0.44, 0.25, 0.63, 0.79,
            0.41, 0.56, 0.30, 0.67
        )
    }
}
