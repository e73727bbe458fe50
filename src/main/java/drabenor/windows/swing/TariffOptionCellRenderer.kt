/*
 * Displays tariff options in a Swing list by handing the default renderer each option's label as
 * the cell value.
 */
package drabenor.windows.swing

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JList

import drabenor.windows.model.PalBusinessTariffOption

/** Показывает подписи тарифов вместо toString. */
internal class TariffOptionCellRenderer : DefaultListCellRenderer() {
    /**
     * Values that are not tariff options, or options whose label is null, render as empty text.
     */
    override fun getListCellRendererComponent(
        list: JList<*>?,
        value: Any?,
        index: Int,
        selected: Boolean,
        focus: Boolean,
    ): Component =
        super.getListCellRendererComponent(
            list,
            (value as? PalBusinessTariffOption)?.label.orEmpty(),
            index,
            selected,
            focus,
        )
}
