/*
 * Lays out one message in a conversation thread as a full-width row whose height follows its
 * wrapped content. The row gets its background image from a lambda built by threadBackgroundImage,
 * which checks a captured session fence before it loads anything. While the row is displayed, a
 * row with a text background listens to the controller and calls refreshMedia on each change.
 * Removing the row closes that subscription.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.BorderFactory
import java.awt.image.BufferedImage
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController
import drabenor.windows.swing.PalColors.LINE
import drabenor.windows.state.DesktopSessionFence

class ThreadMessageRow(
    private val controller: DesktopController? = null,
    message: PalMessage? = null,
) : PalMessageBubblePanel(
    mine = message?.mine == true,
    // Rows with a text background are painted as a bubble; the others get a plain outline.
    paintBubble = message?.textBackground != null,
    backgroundImage = controller.threadBackgroundImage(message),
) {
    /**
     * This value is fixed at construction and decides two things: whether the row gets an outline
     * border, and whether it subscribes to controller updates.
     */
    private val hasBackground = message?.textBackground != null
    private var subscription: AutoCloseable? = null

    init {
        layout = BorderLayout(10, 0)
        name = "threadMessageRow"
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        border = BorderFactory.createCompoundBorder(
            if (hasBackground) BorderFactory.createEmptyBorder(1, 1, 1, 1) else lineBorder(LINE, 15),
            BorderFactory.createEmptyBorder(10, 12, 10, 12),
        )
    }

    override fun getPreferredSize(): Dimension {
        // The width comes from the parent's inner width, otherwise the row's own width, otherwise
        // 650; for example, a 700-wide parent with 5px insets on each side gives 690.
        val availableWidth = parent?.let { it.width - it.insets.left - it.insets.right }
            ?.takeIf { it > 0 } ?: width.takeIf { it > 0 } ?: 650
        val usableWidth = (availableWidth - insets.left - insets.right).coerceAtLeast(1)
        val borderLayout = layout as BorderLayout
        // Each visible WEST and EAST child takes its preferred width plus the 10px gap away from
        // the centre column.
        val sideWidth = listOf(BorderLayout.WEST, BorderLayout.EAST)
            .sumOf { position -> borderLayout.visibleChild(position)?.let { it.preferredSize.width + borderLayout.hgap } ?: 0 }
        // Give wrapping children their final width so their preferred heights are accurate.
        borderLayout.visibleChild(BorderLayout.CENTER)?.measureAtWidth((usableWidth - sideWidth).coerceAtLeast(1))
        borderLayout.visibleChild(BorderLayout.NORTH)?.measureAtWidth(usableWidth)
        borderLayout.visibleChild(BorderLayout.SOUTH)?.measureAtWidth(usableWidth)
        // The height is computed after the children have been resized above, and it is never below
        // 70.
        return Dimension(availableWidth, super.getPreferredSize().height.coerceAtLeast(70))
    }

    /**
     * Minimum and maximum both use the preferred height, so layouts that honour them keep the row
     * at its content height and vary only the width.
     */
    override fun getMinimumSize(): Dimension = Dimension(0, preferredSize.height)

    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    override fun addNotify() {
        super.addNotify()
        // The null check keeps a repeated addNotify from adding a second listener.
        if (hasBackground && subscription == null) {
            subscription = controller?.addListener { refreshMedia() }
        }
        refreshMedia()
    }

    override fun removeNotify() {
        // This pairs with the subscription made in addNotify, so a detached row stops receiving
        // controller callbacks.
        subscription?.close()
        subscription = null
        super.removeNotify()
    }

    private fun BorderLayout.visibleChild(position: String): Component? =
        getLayoutComponent(position)?.takeIf(Component::isVisible)

    private fun Component.measureAtWidth(target: Int) {
        // The component is resized only when its width differs; the current height is kept but
        // raised to at least 1.
        if (width != target) setSize(target, height.coerceAtLeast(1))
    }
}




// The background is only loaded while the session captured here is still the active one.
internal fun DesktopController?.threadBackgroundImage(message: PalMessage?): () -> BufferedImage? {
    // The fence is null when there is no controller or no session, and the returned lambda then
    // always yields null.
    val fence = this?.session?.let(DesktopSessionFence::capture)
    return {
        if (fence?.matches(this?.session) == true) this?.messageBackgroundImage(message?.textBackground)
        else null
    }
}
