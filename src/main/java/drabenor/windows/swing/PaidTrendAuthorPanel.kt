/*
 * Shows a paid trend item's author as an avatar stacked above a name, and both of them call open
 * with the item last passed to render. render swaps in the new item and hides the whole panel when
 * paidTrendAuthor finds no author. Otherwise it fills in the icon, the accessible name and the
 * label text, then pins the label's height so the vertical BoxLayout can stretch it only sideways.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.SwingConstants
import drabenor.windows.model.PalUser
import org.json.JSONObject

/** Author avatar and name for a paid trend item; both open the item when clicked. */
internal class PaidTrendAuthorPanel(
    private val icon: (PalUser) -> Icon,
    private val sourceIcon: ((JSONObject) -> Icon?)? = null,
    private val open: (JSONObject) -> Unit,
) : JPanel() {
    /**
     * Both click lambdas read this field when clicked rather than capturing it, so a click always
     * opens the most recently rendered item. Before the first render it is an empty object.
     */
    private var item = JSONObject()
    private val avatar = flatButton(onClick = { open(item) }).apply {
        name = "trendAuthorAvatar"
        alignmentX = CENTER_ALIGNMENT
        margin = Insets(0, 0, 0, 0)
    }
    private val authorName = flatButton(onClick = { open(item) }).apply {
        name = "trendAuthorName"
        alignmentX = CENTER_ALIGNMENT
        foreground = PalColors.BLUE
        horizontalAlignment = SwingConstants.CENTER
        font = palFont(17, true)
    }

    init {
        isOpaque = false
        // Keep this panel start-aligned within its parent.
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = LEFT_ALIGNMENT
        add(avatar)
        add(vGap(6))
        add(authorName)
    }

    fun render(value: JSONObject) {
        item = value
        val author = paidTrendAuthor(value)
        // With no author the panel is only hidden, so the previous icon and text stay set but are
        // not shown.
        isVisible = author != null
        author?.let {
            // sourceIcon wins when it is supplied and returns an icon; if it is absent or returns
            // null, the author's own icon is used.
            avatar.icon = sourceIcon?.invoke(item) ?: icon(it)
            avatar.accessibleContext.accessibleName = it.displayName
            authorName.text = it.displayName
            // Minimum width 0 and maximum width Int.MAX_VALUE with both heights equal to the
            // preferred height let the label take the column's width without growing taller.
            authorName.minimumSize = Dimension(0, authorName.preferredSize.height)
            authorName.maximumSize = Dimension(Int.MAX_VALUE, authorName.preferredSize.height)
        }
        revalidate()
        repaint()
    }

    // Fill the available width, but never grow taller than the preferred height.
    override fun getMaximumSize(): Dimension = Dimension(
        Int.MAX_VALUE,
        preferredSize.height,
    )
}
