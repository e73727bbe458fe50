package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * Обновляет UI всего дерева компонентов. После обновления снова убирает
 * border у тех компонентов, у которых его не было до обновления.
 */
fun refreshAppearanceUi(root: Component) {
    val borderless = mutableListOf<JComponent>()
    fun collect(component: Component) {
        if (component is JComponent && component.border == null) borderless += component
        if (component is Container) component.components.forEach(::collect)
    }
    // Must run before the update, which can install look-and-feel default borders on these
    // components.
    collect(root)
    SwingUtilities.updateComponentTreeUI(root)
    borderless.forEach { it.border = null }
}
