/*
 * A rounded card panel for one appearance asset, showing a clickable preview, a title and
 * description, the current file name, a choose or replace button and an actions button that starts
 * out hidden. The constructor builds the layout once, and render is then called with the current
 * asset name, possibly many times, to refresh the name label, button text, selection border and
 * actions menu. A preview click reads the name stored by render, so before the first render it
 * always falls back to onChoose. setActionsEnabled gates the buttons and the preview click.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu

internal class AppearanceAssetCard(
    title: String,
    description: String,
    private val preview: JComponent,
    private val onChoose: () -> Unit,
    private val onActivate: (() -> Unit)? = null,
) : JPanel(BorderLayout(10, 6)) {
    private val asset = label("Файл ещё не выбран", 11, PalColors.MUTED)
    private val choose = flatButton("Добавить") { onChoose() }
    /**
     * This button gets its action listener only in render, so until then a click does nothing, and
     * it stays hidden unless render receives a menu callback.
     */
    private val more = flatButton("⋮") {}

    /**
     * Holds the last name passed to render, and null means there is no asset, so a preview click
     * calls onChoose instead of onActivate.
     */
    private var assetName: String? = null

    init {
        more.preferredSize = Dimension(32, 32)
        more.accessibleContext.accessibleName = "Действия"
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 16),
            BorderFactory.createEmptyBorder(11, 11, 8, 11),
        )
        preview.preferredSize = Dimension(72, 48)
        add(
            JPanel(BorderLayout(10, 0)).apply {
                isOpaque = false
                add(JPanel(BorderLayout()).apply { isOpaque = false; add(preview, BorderLayout.NORTH) }, BorderLayout.WEST)
                add(JPanel(BorderLayout(0, 3)).apply {
                    isOpaque = false
                    add(label(title, 13, bold = true), BorderLayout.NORTH)
                    add(appearanceHint(description))
                })
                add(more, BorderLayout.EAST)
            },
        )
        add(
        JPanel(BorderLayout(10, 0)).apply {
            isOpaque = false
            add(asset)
            add(choose, BorderLayout.EAST)
        },
        BorderLayout.SOUTH,
        )
        preview.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        // Clicking the preview activates the chosen asset, or opens the chooser when there is none.
        preview.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // Checks the card's own flag, set by setActionsEnabled, rather than the preview's
                // enabled state.
                if (!isEnabled) return
                if (assetName != null && onActivate != null) onActivate.invoke() else onChoose()
            }
        })
        more.isVisible = false
    }

    fun render(
        name: String?,
        selected: Boolean = false,
        onRename: (() -> Unit)? = null,
        onClear: (() -> Unit)? = null,
    ) {
        assetName = name
        asset.text = name ?: "Файл ещё не выбран"
        asset.toolTipText = asset.text
        choose.text = if (name == null) "Добавить" else "Заменить"
        // The border is rebuilt on each render so the outline uses the blue highlight when
        // selected and the normal line colour otherwise, with the same padding as in the
        // constructor.
        border = BorderFactory.createCompoundBorder(
            lineBorder(if (selected) PalColors.BLUE else PalColors.LINE, 16),
            BorderFactory.createEmptyBorder(11, 11, 8, 11),
        )
        // The old listener is removed first because otherwise each render would add another one,
        // and a single click would open several menus built from stale callbacks.
        more.actionListeners.forEach(more::removeActionListener)
        more.isVisible = onRename != null || onClear != null
        more.addActionListener {
            // The menu is built fresh on each click from the callbacks captured by the last
            // render, so it lists only the actions that were passed.
            val menu = JPopupMenu()
            onRename?.let { action ->
                menu.add(JMenuItem("Переименовать").apply { addActionListener { action() } })
            }
            onClear?.let { action ->
                menu.add(JMenuItem("Удалить").apply {
                    foreground = PalColors.DANGER
                    addActionListener { action() }
                })
            }
            // The menu opens just below the button's lower edge.
            menu.show(more, 0, more.height)
        }
        repaint()
    }

    fun setActionsEnabled(enabled: Boolean) {
        isEnabled = enabled
        choose.isEnabled = enabled
        more.isEnabled = enabled
    }

    /**
     * This lets a vertical box stretch the card across its full width while keeping its height at
     * the preferred value.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
}
