/*
 * Places a chat bubble beside a 31 px square avatar by hand, with the avatar pinned to the
 * bottom-left corner and the bubble starting 42 px in, or 26 px with wrapAvatarWithTail.
 */
package drabenor.windows.swing

import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel

internal class IncomingMessageEnvelope(
    private val avatar: JComponent,
    private val bubble: JComponent,
    private val wrapAvatarWithTail: Boolean = false
) : JPanel(null) {
    init{isOpaque=false
        // Added first, the bubble is painted above the avatar where the two overlap.
        add(bubble)
        add(avatar)
    }
    override fun getPreferredSize(): Dimension =
        Dimension(bubbleOffset+bubble.preferredSize.width,
            maxOf(31,bubble.preferredSize.height))
    override fun getMinimumSize(): Dimension =preferredSize
    override fun doLayout() {
        // The bubble keeps at least its preferred height even when the panel is shorter.
        val bubbleHeight=height.coerceAtLeast(bubble.preferredSize.height)
        avatar.setBounds(0,(height-31).coerceAtLeast(0),31,31)
        bubble.setBounds(bubbleOffset,0,bubble.preferredSize.width,bubbleHeight)
    }
    private val bubbleOffset: Int
        get() = if (wrapAvatarWithTail) 26 else 42
}
