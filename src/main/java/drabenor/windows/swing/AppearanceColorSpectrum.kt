/*
 * A color picker panel that places colors on a one-dimensional spectrum of fixed stops, showing a
 * title with a round swatch, a custom-painted gradient slider with a knob, and end labels. Mouse
 * presses and drags turn the pointer x into a fraction and then into an interpolated color, while
 * other slider value changes such as keyboard steps arrive through the change listener. Both paths
 * call setColor and then onSelect. setColor raises the updating flag while it moves the slider, so
 * its own change is not reported back. appearanceSpectrumPosition projects any color onto the
 * spectrum, and appearanceSpectrumColor maps a position back to a color.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSlider
import kotlin.math.roundToInt

class AppearanceColorSpectrum(title: String, initial: Color, private val onSelect: (Color) -> Unit) : JPanel(BorderLayout(0, 5)) {
    private val swatch = object : JComponent() {
        override fun paintComponent(graphics: Graphics) {
            val g = graphics.create() as Graphics2D
            try {
                configureQuality(g); g.color = selected; g.fillOval(2, 2, 21, 21)
                g.color = PalColors.LINE; g.drawOval(2, 2, 21, 21)
            } finally { g.dispose() }
        }
    }.apply {
        preferredSize = Dimension(26, 26)
        putClientProperty("drabenor.appearance.fixedColors", true)
    }
    var selected = initial
        private set
    /**
     * True only inside setColor, so the change listener ignores the slider value that setColor
     * itself assigns.
     */
    private var updating = false
    /**
     * The slider value stores the position as a fraction times 1300, which gives 100 units for
     * each of the 13 segments between the 14 stops.
     */
    val slider = object : JSlider(0, 1300) {
        // Drop the look-and-feel's own mouse handling; clicks and drags are handled by the pointer adapter.
        override fun updateUI() {
            super.updateUI()
            // updateUI runs again on every look-and-feel switch, so this filtering repeats each
            // time and catches the new UI delegate's listeners by their package prefix.
            mouseListeners.filter {
                it.javaClass.name.let { name -> name.startsWith("javax.swing.plaf.") || name.startsWith("com.formdev.flatlaf.ui.") }
            }.forEach { removeMouseListener(it) }
            mouseMotionListeners.filter {
                it.javaClass.name.let { name -> name.startsWith("javax.swing.plaf.") || name.startsWith("com.formdev.flatlaf.ui.") }
            }.forEach { removeMouseMotionListener(it) }
        }

        override fun paintComponent(graphics: Graphics) {
            val g = graphics.create() as Graphics2D
            try {
                configureQuality(g)
            val y = 9
            val h = 26
            val paint = LinearGradientPaint(
                0f, 0f, width.coerceAtLeast(1).toFloat(), 0f,
                FloatArray(appearanceSpectrumColors.size) { it.toFloat() / appearanceSpectrumColors.lastIndex },
                appearanceSpectrumColors.toTypedArray()
            )
            g.paint = paint
            g.fillRoundRect(1, y, width - 2, h, h, h)
            g.color = PalColors.LINE
            g.drawRoundRect(1, y, width - 3, h, h, h)
            // The 30-pixel outer ring spans knobX to knobX+30, so scaling by width-29 keeps it
            // inside the track; for example, width 300 and position 0.5 give knobX 136.
            val knobX = ((width - 29) * appearanceSpectrumPosition(selected)).roundToInt()
            g.color = selected
            g.fillOval(knobX + 1, y - 2, 28, 28)
            g.color = Color.WHITE
            g.stroke = BasicStroke(3f)
            g.drawOval(knobX + 2, y - 1, 26, 26)
            g.stroke = BasicStroke(1f)
            g.color = if (hasFocus()) PalColors.BLUE else Color(0x667788)
            g.drawOval(knobX, y - 3, 30, 30)
            } finally { g.dispose() }
        }
    }
    init {
        isOpaque = false; alignmentX = Component.LEFT_ALIGNMENT
        add(JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(label(title, 13, bold = true)); add(swatch, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        slider.preferredSize = Dimension(300, 44); slider.isOpaque = false
        slider.putClientProperty("drabenor.appearance.fixedColors", true)
        slider.accessibleContext.accessibleName = title
        // This removes every listener present at this point, not only the look-and-feel ones,
        // before the pointer adapter is added.
        slider.mouseListeners.forEach(slider::removeMouseListener)
        slider.mouseMotionListeners.forEach(slider::removeMouseMotionListener)
        val pointer = object : MouseAdapter() {
            fun select(event: MouseEvent) {
                if (!slider.isEnabled) return
                slider.requestFocusInWindow()
                // For example, width 301 and x 150 give 0.5, and drags past either edge clamp to 0
                // or 1.
                setColor(appearanceSpectrumColor((event.x.toFloat() / (slider.width - 1).coerceAtLeast(1)).coerceIn(0f, 1f)))
                onSelect(selected)
            }
            override fun mousePressed(event: MouseEvent) = select(event)
            override fun mouseDragged(event: MouseEvent) = select(event)
        }
        slider.addMouseListener(pointer); slider.addMouseMotionListener(pointer)
        // The color is rebuilt from the slider value, so it snaps onto the spectrum rather than
        // keeping an off-spectrum color.
        slider.addChangeListener { if (!updating) { setColor(appearanceSpectrumColor(slider.value.toFloat() / slider.maximum)); onSelect(selected) } }
        add(slider, BorderLayout.CENTER)
        add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(label("Белый", 10, PalColors.MUTED), BorderLayout.WEST)
            add(label("Чёрный", 10, PalColors.MUTED), BorderLayout.EAST)
        }, BorderLayout.SOUTH)
        maximumSize = Dimension(Int.MAX_VALUE, 100); minimumSize = Dimension(180, 100); preferredSize = Dimension(390, 100)
        setColor(initial)
    }
    fun setColor(color: Color) {
        // selected keeps the exact color passed in, even one that lies off the spectrum, while the
        // slider shows only its nearest projected point.
        updating = true; selected = color
        // Swing fires change events synchronously on this assignment, which is why updating must
        // already be true here.
        slider.value = (appearanceSpectrumPosition(color) * slider.maximum).roundToInt()
        slider.toolTipText = appearanceColorHex(color); slider.accessibleContext.accessibleDescription = appearanceColorHex(color)
        updating = false; repaint()
    }

}

val appearanceSpectrumColors = listOf(
    0xffffff, 0xfff1a8, 0xffc83d, 0x22c55e, 0x22d3ee, 0x0d69f2, 0x5b3fd6,
    0xa142f4, 0xd9306e, 0xd93025, 0xe67c00, 0x64748b, 0x172033, 0x000000
).map(::Color)

/**
 * Projects the RGB point onto each segment between adjacent stops, clamps the parameter to 0..1,
 * and keeps the segment with the smallest squared distance, with ties going to the earlier
 * segment. For example, white gives distance 0 at the first stop and position 0, and black ends
 * the last segment with amount 1, giving (12+1)/13 = 1.
 */
fun appearanceSpectrumPosition(color: Color): Float {
    var best = Float.MAX_VALUE
    var position = 0f
    appearanceSpectrumColors.zipWithNext().forEachIndexed { index, (start, end) ->
        val range = floatArrayOf(end.red - start.red.toFloat(), end.green - start.green.toFloat(), end.blue - start.blue.toFloat())
        val offset = floatArrayOf(color.red - start.red.toFloat(), color.green - start.green.toFloat(), color.blue - start.blue.toFloat())
        val square = range.sumOf { (it * it).toDouble() }.toFloat()
        // A zero-length segment would divide by zero, so it falls back to amount 0.
        val amount = if (square == 0f) 0f else ((offset.indices.sumOf { (offset[it] * range[it]).toDouble() }.toFloat() / square).coerceIn(0f, 1f))
        val distance = offset.indices.sumOf { val value = offset[it] - range[it] * amount; (value * value).toDouble() }.toFloat()
        if (distance < best) {
            best = distance
            position = (index + amount) / appearanceSpectrumColors.lastIndex
        }
    }
    return position
}

fun appearanceSpectrumColor(position: Float): Color {
    // For example, position 0.5 gives scaled 6.5, index 6 and amount 0.5, which blends stops 6 and
    // 7 halfway.
    val scaled = position.coerceIn(0f, 1f) * appearanceSpectrumColors.lastIndex
    val index = scaled.toInt()
    val first = appearanceSpectrumColors[index]
    // At position 1 the index is already the last stop, so the second stop clamps to the same
    // color and amount is 0.
    val second = appearanceSpectrumColors[(index + 1).coerceAtMost(appearanceSpectrumColors.lastIndex)]
    val amount = scaled - index
    fun channel(a: Int, b: Int) = (a + (b - a) * amount).roundToInt().coerceIn(0, 255)
    return Color(channel(first.red, second.red), channel(first.green, second.green), channel(first.blue, second.blue))
}
