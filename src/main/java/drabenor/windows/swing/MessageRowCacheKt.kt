@file:JvmName("MessageRowCacheKt")

package drabenor.windows.swing

import java.awt.Component
import java.awt.Container

fun reconcileMessageComponents(parent: Container, desired: List<Component>) {
    val desiredSet = desired.toSet()
    // Removing unwanted children first keeps every index below within the current child count.
    parent.components.filterNot { it in desiredSet }.forEach(parent::remove)
    desired.forEachIndexed { index, component ->
        when {
            component.parent !== parent -> parent.add(component, index)
            // Moves an existing child into place without removing it.
            parent.getComponent(index) !== component -> parent.setComponentZOrder(component, index)
        }
    }
}
