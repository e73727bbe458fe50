/*
 * Lists the supported desktop languages in a scrolling list under a heading and marks the current
 * language with a green check. Enter or a single left click on a row passes that language to
 * onSelect. Each row shows the native name in bold, with the Russian name in smaller type beneath
 * it when the two differ. focusSelection is meant to run once the panel is on screen.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import java.awt.event.MouseAdapter
import drabenor.windows.localization.DesktopLanguage
import drabenor.windows.localization.DesktopLanguages

class LanguagePanel(selected: DesktopLanguage, onSelect: (DesktopLanguage) -> Unit) : JPanel(BorderLayout(0, 14)) {
    private val languages = JList(DesktopLanguages.supported.toTypedArray<DesktopLanguage>()).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        // indexOf gives -1 for a language outside the supported list; coercing it to 0 highlights
        // the first row instead of none.
        selectedIndex = DesktopLanguages.supported.indexOf(selected).coerceAtLeast(0)
        fixedCellHeight = 58
        visibleRowCount = 8
        font = palFont(15)
        background = PalColors.SURFACE
        selectionBackground = PalColors.SURFACE_BLUE
        selectionForeground = PalColors.INK
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                // The model is built only from DesktopLanguage values, so the cast holds for every
                // row.
                val language = value as DesktopLanguage
                font = languageNameFont(language.nativeName, 15)
                // The Russian line names the regular font face so that it doesn't inherit the font
                // picked for the native name.
                text = "<html><b>${language.nativeName}</b>${
                    if (language.nativeName != language.russianName) {
                        "<br><font face='${palFont(15).family}'><small>${language.russianName}</small></font>"
                    } else ""
                }</html>"
                border = BorderFactory.createEmptyBorder(6, 14, 6, 14)
                // Compared by tag against the language the panel opened with, so the check stays
                // put while the highlight moves.
                icon = if (language.tag == selected.tag) {
                    LineIcon(Glyph.CHECK_CIRCLE, PalColors.GREEN, 20)
                } else null
                iconTextGap = 10
                componentOrientation = list.componentOrientation
                getAccessibleContext().accessibleName = language.toString()
                return this
            }
        }
        getAccessibleContext().accessibleName = "Язык / Language"
        bind(this, "ENTER") {
            val item = selectedValue
            // Enter with nothing selected does nothing.
            if (item != null) onSelect(item)
        }
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // Only clicks with a count of exactly one select a row; right clicks and later
                // clicks of a multi-click are ignored.
                if (!SwingUtilities.isLeftMouseButton(event) || event.clickCount != 1) return
                val index = locationToIndex(event.point)
                // locationToIndex returns the nearest row even for empty space below the last row;
                // the bounds check stops such clicks from choosing it.
                if (index >= 0 && getCellBounds(index, index).contains(event.point)) {
                    onSelect(model.getElementAt(index))
                }
            }
        })
    }

    init {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(18, 20, 18, 20)
        add(ScrollableColumn().apply {
            add(rawLabel("Выберите язык / Choose language", 20, PalColors.DEEP_BLUE, bold = true))
            add(vGap(8))
            add(wrapText("Язык можно изменить позже в настройках", 13, rows = 2))
        }, BorderLayout.NORTH)
        add(scrollPane(languages).apply {
            // With 58-pixel rows, a height of 116 leaves room for two full rows.
            minimumSize = Dimension(200, 116)
        }, BorderLayout.CENTER)
    }

    fun focusSelection() {
        // Scrolls the highlighted row into view and focuses the list so Enter acts on it at once.
        languages.ensureIndexIsVisible(languages.selectedIndex)
        languages.requestFocusInWindow()
    }
}
