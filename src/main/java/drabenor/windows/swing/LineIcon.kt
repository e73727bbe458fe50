package drabenor.windows.swing

import com.formdev.flatlaf.extras.FlatSVGIcon
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

/**
 * Icons come from the Material Rounded SVG resources, resolved by the [Glyph]'s resource name.
 */
class LineIcon(
    private val glyph: Glyph,
    private val color: Color = PalColors.MUTED,
    private val dimension: Int = 22,
    private val fitToBounds: Boolean = false,
) : Icon {
    /**
     * Updated on every paint and read by the color filter below, so one vector can be recolored
     * per component.
     */
    private var paintColor = color

    // FlatSVGIcon samples the live filter color during paintIcon, so the same vector resource
    // can be recolored per component without rebuilding the icon.
    private val vector = FlatSVGIcon(
        "icons/material-rounded/${glyph.resourceName}.svg",
        dimension,
        dimension,
    ).apply {
        setColorFilter(FlatSVGIcon.ColorFilter { paintColor })
    }

    override fun getIconWidth(): Int = dimension
    override fun getIconHeight(): Int = dimension

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        // A null result falls back to the constructor color.
        paintColor = appearanceButtonColor(component) ?: color
        if (fitToBounds) {
            // A copy keeps the translate and scale off the caller's Graphics.
            val g = graphics.create() as Graphics2D
            g.translate(x, y)
            // Stretches the vector's reported size to dimension; e.g. dimension 22 over a reported
            // 33 gives scale 0.667.
            g.scale(dimension.toDouble() / vector.iconWidth, dimension.toDouble() / vector.iconHeight)
            vector.paintIcon(component, g, 0, 0)
            g.dispose()
        } else {
            vector.paintIcon(component, graphics, x, y)
        }
    }
}
