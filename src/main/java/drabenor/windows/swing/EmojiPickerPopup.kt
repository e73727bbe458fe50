/*
 * Builds a floating emoji picker: a bar of category buttons above a nine-column grid of emoji
 * buttons, hosted in an undecorated JWindow that show creates on demand. Clicking a category sets
 * selectedCategory and calls rebuild, which resizes the bar icons and refills the grid. Clicking
 * an emoji, the trend button or the custom-emoji button first closes the window and then runs its
 * callback. popupWindow is the shared state: show replaces any open window, and the Escape key,
 * focus loss and the closed listener all clear it. Nothing happens if show is called on a
 * component that is not on screen.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

class EmojiPickerPopup(
    private val onCustomEmoji: (() -> Unit)? = null,
    allowedEmojis: Set<String>? = null,
    private val onTrend: (() -> Unit)? = null,
    private val onTrendAmount: (() -> Unit)? = null,
    private val onEmoji: (String) -> Unit
) : JPanel(BorderLayout()) {
    /**
     * A non-null allowedEmojis gives a single category whose values drop every entry starting with
     * "custom:", so an empty set yields an empty grid. A null allowedEmojis uses the full list
     * from emojiCategories.
     */
    private val categories =
        if (allowedEmojis == null) emojiCategories()
        else listOf(
            EmojiCategory(
                icon = "👍",
                title = "Разрешённые реакции",
                values = allowedEmojis.filterNot { it.startsWith("custom:") }
            )
        )

    private val categoryBar = JPanel(FlowLayout(FlowLayout.LEFT, 1, 2))
    /**
     * Zero rows lets GridLayout add as many rows as the content needs while keeping nine columns.
     */
    private val grid = JPanel(GridLayout(0, 9, 1, 1))
    private val categoryButtons = mutableListOf<JButton>()
    /**
     * rebuild indexes categories with this value, so an empty categories list would throw during
     * init.
     */
    private var selectedCategory = 0
    /**
     * Non-null only while a window opened by show is alive; close compares against it before
     * disposing.
     */
    private var popupWindow: JWindow? = null

    init {
        isOpaque = false
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 14),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        )
        background = Color.WHITE

        val content = JPanel(BorderLayout(0, 4)).apply {
            background = Color.WHITE
            preferredSize = Dimension(WIDTH, HEIGHT)
        }

        categoryBar.isOpaque = false
        // Added before the category buttons, so the trend button sits first in the left-aligned
        // bar. The amount action is wired only when both trend callbacks are given.
        onTrend?.let { trend ->
            val button = flatButton(icon = trendsIcon(23)) {
                close()
                trend()
            }.apply {
                toolTipText = "В тренд"
                accessibleContext.accessibleName = "В тренд"
            }
            onTrendAmount?.let { selectAmount ->
                installPaidTrendQuantity(button) {
                    close()
                    selectAmount()
                }
            }
            categoryBar.add(button)
        }
        // Kept in categoryButtons in the same order as categories, so rebuild can match each
        // button to its category by index.
        categories.forEachIndexed { index, category ->
            val button = emojiButton(category.icon, size = 19) {
                selectedCategory = index
                rebuild()
            }.apply { toolTipText = category.title }
            categoryButtons += button
        }
        categoryButtons.forEach(categoryBar::add)

        onCustomEmoji?.let { open ->
            val button = emojiButton("✨", size = 19) {
                close()
                open()
            }.apply { toolTipText = "Мои эмодзи" }
            categoryBar.add(button)
        }

        content.add(categoryBar, BorderLayout.NORTH)
        grid.isOpaque = false
        content.add(
            scrollPane(grid).apply {
                // Leaves 42 pixels of the fixed HEIGHT for the category bar above the scroll area.
                preferredSize = Dimension(WIDTH, HEIGHT - 42)
                viewport.background = Color.WHITE
            },
            BorderLayout.CENTER
        )
        add(content, BorderLayout.CENTER)
        // Fills the grid for category 0 before the picker is first shown.
        rebuild()
    }

    /**
     * x and y are offsets from the invoker's top-left corner on screen.
     */
    fun show(invoker: Component, x: Int, y: Int) {
        if (!invoker.isShowing) return
        // Disposes any window from an earlier call, so each picker has at most one popup before
        // the panel moves into the new window.
        close()
        val window = JWindow(SwingUtilities.getWindowAncestor(invoker)).apply {
            type = Window.Type.POPUP
            focusableWindowState = true
            contentPane.add(this@EmojiPickerPopup)
            // pack sizes the window from the panel's preferred size; the clamping below reads the
            // result through window.width and window.height.
            pack()
        }
        popupWindow = window
        window.rootPane.apply {
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeEmojiPicker")
            actionMap.put("closeEmojiPicker", object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent) {
                    close()
                }
            })
        }
        // The check is deferred to a later event, so focus that ends up back on this window does
        // not close it. Passing window means a listener from an older popup cannot dispose a newer
        // one.
        window.addWindowFocusListener(object : WindowAdapter() {
            override fun windowLostFocus(event: WindowEvent) {
                SwingUtilities.invokeLater {
                    if (!window.isFocused) close(window)
                }
            }
        })
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                // Runs however the window was disposed, but clears the field only while it still
                // refers to this window.
                if (popupWindow === window) popupWindow = null
            }
        })

        val location = invoker.locationOnScreen
        val configuration = invoker.graphicsConfiguration
        // Without a graphics configuration, the local maximum window bounds are used and screen
        // insets are skipped.
        val screen = configuration?.bounds
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        val usable = configuration?.let {
            val insets = Toolkit.getDefaultToolkit().getScreenInsets(it)
            Rectangle(
                screen.x + insets.left,
                screen.y + insets.top,
                screen.width - insets.left - insets.right,
                screen.height - insets.top - insets.bottom
            )
        } ?: screen
        // Keeps the window inside the usable area. coerceAtLeast stops the upper bound from
        // falling below the lower one when the window is larger than the area, which pins it to
        // the top-left corner. Example: a usable width of 1920 from x 0 with a window width of 390
        // turns a requested 1800 into 1530.
        window.location = Point(
            (location.x + x).coerceIn(
                usable.x,
                (usable.x + usable.width - window.width).coerceAtLeast(usable.x)
            ),
            (location.y + y).coerceIn(
                usable.y,
                (usable.y + usable.height - window.height).coerceAtLeast(usable.y)
            )
        )
        window.isVisible = true
        window.toFront()
        // Deferred so the focus request comes after the window has been shown.
        SwingUtilities.invokeLater { window.requestFocus() }
    }

    /**
     * With no argument, close matches the current window, so this disposes whatever popup is open.
     */
    internal fun dismiss() = close()

    // Only closes the popup if it is still the one that was expected.
    private fun close(expected: JWindow? = popupWindow) {
        // Returns early when nothing is open, so repeated calls do nothing.
        val window = popupWindow ?: return
        if (expected === window) {
            popupWindow = null
            window.dispose()
        }
    }

    private fun rebuild() {
        // Draws the selected category's icon at 21 and the others at 18 to mark the active tab.
        categoryButtons.forEachIndexed { index, button ->
            button.icon = EmojiArt.icon(
                categories[index].icon,
                if (index == selectedCategory) 21 else 18
            )
        }
        grid.removeAll()
        // Each button closes the popup before calling onEmoji, so the callback runs after the
        // window is disposed.
        categories[selectedCategory].values.forEach { emoji ->
            grid.add(emojiButton(emoji, size = 21) {
                close()
                onEmoji(emoji)
            }.apply { toolTipText = emoji })
        }
        val columns = 9
        // Pad the last row so the grid keeps its cell size.
        val trailing = grid.componentCount % columns
        if (trailing != 0) {
            repeat(columns - trailing) {
                grid.add(JPanel().apply { isOpaque = false })
            }
        }
        // Needed because components were swapped while the grid may already be on screen.
        grid.revalidate()
        grid.repaint()
    }

    private fun emojiButton(value: String, size: Int, onAction: () -> Unit): JButton =
        JButton().apply {
            icon = EmojiArt.icon(value, size)
            // Uses the raw string as button text when EmojiArt returns no icon.
            text = if (icon == null) value else ""
            foreground = PalColors.INK
            // Preferred, minimum and maximum sizes are all pinned to 38 by 34, so every button
            // asks for the same size.
            preferredSize = Dimension(38, 34)
            minimumSize = preferredSize
            maximumSize = preferredSize
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            margin = Insets(0, 0, 0, 0)
            // Gives screen readers the emoji string itself as the button name.
            accessibleContext.accessibleName = value
            addActionListener { onAction() }
        }

    companion object {
        const val WIDTH = 390
        const val HEIGHT = 258
    }
}
