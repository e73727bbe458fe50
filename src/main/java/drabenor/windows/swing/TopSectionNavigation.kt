/*
 * Builds a horizontally scrolling row of pill-shaped section tab buttons, with an optional
 * right-aligned strip of trailing action buttons, and provides the tab lists and a factory for
 * those action buttons. Callers drive it through render: it rebuilds the tab buttons only when the
 * tab list changes, then restyles every button for the selected key and swaps the trailing buttons
 * if they differ. Clicks report the tab key through onSelect. A timer runs between addNotify and
 * removeNotify and repaints the row while a "Популярные" tab is present.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer

class TopSectionNavigation(
    private val onSelect: (String) -> Unit,
) : JPanel(BorderLayout(4, 0)) {
    private val row = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        useAppearanceButtonRole(AppearanceButtonRole.TOP)
    }
    private val scroll = JScrollPane(row).apply {
        border = null
        isOpaque = false
        viewport.isOpaque = false
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
        horizontalScrollBar.unitIncrement = 36
        // A zero minimum width lets the scroll pane shrink and scroll instead of forcing the panel
        // wider than its parent.
        minimumSize = Dimension(0, 52)
    }
    private val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply {
        isOpaque = false
    }

    // Keeps the animated rocket icon of the "Популярные" tab repainting while shown.
    private val rocketTimer = Timer(80) { if (isShowing && tabs.any { it.key == "Популярные" }) row.repaint() }
    /**
     * tabs and buttons are only replaced together inside render. The linked map keeps insertion
     * order, so it matches the button order in row; a duplicate key would overwrite the earlier
     * map entry while both buttons stay in row.
     */
    private var tabs: List<SectionTab> = emptyList()
    private var selectedKey: String = ""
    private val buttons = linkedMapOf<String, JButton>()

    init {
        name = "topSectionNavigation"
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        preferredSize = Dimension(330, 52)
        minimumSize = Dimension(0, 52)
        maximumSize = Dimension(Int.MAX_VALUE, 52)
        add(scroll, BorderLayout.CENTER)
        add(actions, BorderLayout.EAST)
    }

    override fun addNotify() {
        super.addNotify()
        rocketTimer.start()
    }

    override fun removeNotify() {
        rocketTimer.stop()
        super.removeNotify()
    }

    fun render(options: List<SectionTab>, selected: String, trailing: List<JButton> = emptyList()) {
        // Uses list equality, so a call that only changes the selection reuses the existing
        // buttons instead of rebuilding them.
        val structureChanged = tabs != options
        val selectionChanged = selectedKey != selected
        if (structureChanged) {
            tabs = options
            row.removeAll()
            buttons.clear()
            options.forEachIndexed { index, tab ->
                if (index > 0) row.add(hGap(6))
                val button = outlinedButton(tab.title) { onSelect(tab.key) }.apply {
                    name = "section-${tab.key}"
                    font = palFont(13, true)
                    tab.glyph?.let { icon = LineIcon(it, PalColors.BLUE, 16) }
                    // This replaces any glyph icon set on the line above.
                    if (tab.key == "Популярные") icon = SquadRocketIcon(22)
                    margin = Insets(4, 12, 4, 12)
                    isContentAreaFilled = true
                    putClientProperty(
                        "FlatLaf.style",
                        "arc: 34; borderWidth: 1; focusWidth: 1; innerFocusWidth: 0; " +
                            "borderColor: #DCE6F5; selectedBackground: #D8EAFB; selectedBorderColor: #91B4DE",
                    )
                    // The width is at least 86 (for example, a natural width of 70 becomes 86) and
                    // the height is 34. Minimum and maximum sizes are pinned to the same value so
                    // BoxLayout neither stretches nor squeezes the tab.
                    preferredSize = Dimension(maxOf(86, preferredSize.width), 34)
                    minimumSize = preferredSize
                    maximumSize = preferredSize
                    accessibleContext.accessibleName = tab.title
                }
                buttons[tab.key] = button
                row.add(button)
            }
        }
        selectedKey = selected
        // Styling runs on every call; if selected matches no key, every button ends up unselected.
        buttons.forEach { (key, button) ->
            button.isSelected = key == selected
            button.background = if (button.isSelected) PalColors.SURFACE_BLUE else PalColors.SURFACE
            button.foreground = if (button.isSelected) PalColors.DEEP_BLUE else PalColors.BLUE
            refreshAppearanceButton(button)
        }
        // Compares the current children with trailing element by element, so passing the same
        // instances again skips the rebuild.
        if (actions.components.toList() != trailing) {
            actions.removeAll()
            trailing.forEach(actions::add)
        }
        // An empty trailing list hides the strip so the scroll area gets the full width.
        actions.isVisible = trailing.isNotEmpty()
        revalidate()
        repaint()
        if (structureChanged || selectionChanged) {
            // Deferred so the buttons have laid-out bounds after revalidate. The check skips the
            // scroll if a later render changed the selection in the meantime.
            SwingUtilities.invokeLater {
                if (selectedKey == selected) buttons[selected]?.let { row.scrollRectToVisible(it.bounds) }
            }
        }
    }
}




val bloggerSectionTabs: List<SectionTab> = listOf(
    SectionTab("Мой блог", "Мой сквад"),
    SectionTab("Популярные", "Топ"),
)

/**
 * With channel set to true, bots, contacts and mail are left out, giving five tabs instead of
 * eight.
 */
fun conversationSectionTabs(channel: Boolean): List<SectionTab> = buildList {
    add(SectionTab("subscriptions", "Мои подписки"))
    if (!channel) add(SectionTab("bots", "Боты"))
    if (!channel) add(SectionTab("contacts", "Контакты"))
    add(SectionTab("managed", "Администрируемые"))
    add(SectionTab("unread", "Непрочитанные"))
    add(SectionTab("favorites", "Избранные"))
    add(SectionTab("services", "Сервисы"))
    if (!channel) add(SectionTab("mail", "Почта"))
}

/**
 * No text is passed to the button, so title reaches the user only as the tooltip and the
 * accessible name.
 */
fun sectionAction(title: String, glyph: Glyph = Glyph.PLUS, action: () -> Unit): JButton =
    flatButton(icon = LineIcon(glyph, PalColors.BLUE, 20), onClick = action).apply {
        preferredSize = Dimension(36, 34)
        toolTipText = title
        accessibleContext.accessibleName = title
    }
