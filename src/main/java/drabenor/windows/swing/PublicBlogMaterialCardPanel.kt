/*
 * A panel whose maximum height equals its preferred height, so layouts can widen it but never make
 * it taller.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.JPanel

internal class PublicBlogMaterialCardPanel(layout: BorderLayout) : JPanel(layout) {
    override fun getMaximumSize(): Dimension {
        return Dimension(Int.MAX_VALUE, preferredSize.height)
    }
}
