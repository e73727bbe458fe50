package drabenor.windows.swing

import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout

/**
 * Every child shares cell (0,0), so more than one child overlaps.
 */
internal class GridBagLikeLayout : GridBagLayout() {
    override fun addLayoutComponent(component: Component, constraints: Any?) {
        // Ignores the given constraints and centers every component in a single cell.
        val centered = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            // Weights give the cell all spare space so the child stays centered.
            weightx = 1.0
            weighty = 1.0
            anchor = GridBagConstraints.CENTER
        }
        super.addLayoutComponent(component, centered)
    }
}
