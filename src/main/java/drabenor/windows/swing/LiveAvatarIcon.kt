/*
 * Reports a fixed square size but paints whatever icon the delegate returns at each paint call, so
 * the picture can change while this icon object stays the same.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * Fixed-size icon that paints whatever icon the delegate currently returns.
 */
internal class LiveAvatarIcon(
    private val dimension: Int,
    private val delegate: () -> Icon,
) : Icon {
    override fun getIconWidth(): Int = dimension
    override fun getIconHeight(): Int = dimension
    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        delegate().paintIcon(component, graphics, x, y)
    }
}
