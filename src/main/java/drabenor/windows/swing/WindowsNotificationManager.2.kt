package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GraphicsDevice
import java.awt.Insets
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow

import drabenor.windows.state.DesktopNotification

fun quietMentionContent(
    notification: DesktopNotification,
    onView: () -> Unit,
    onDismiss: () -> Unit
): JPanel = notificationCardContent(notification, "Отказаться", onView, onDismiss)

fun notificationCardContent(
    notification: DesktopNotification,
    dismissLabel: String,
    onView: () -> Unit,
    onDismiss: () -> Unit
): JPanel {
    val result = NotificationCardSurface().apply {
        background = Color.WHITE
        // Non-opaque so Swing paints whatever lies behind the card first; the card itself draws
        // only its own surface, and the white background is kept as its fill colour.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(18, 22, 18, 22)
        preferredSize = Dimension(392, 184)
    }
    val top = JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
    }
    top.add(JLabel(loadLogo(42)), BorderLayout.WEST)
    val title = JPanel(BorderLayout(0, 3)).apply {
        isOpaque = false
    }
    title.add(label("ПалКонт", 11, PalColors.BLUE, true), BorderLayout.NORTH)
    title.add(
        rawLabel("", 16, Color(23, 32, 51), true).apply {
            // HTML rendering is disabled before the title is set, so it is always shown as plain text.
            putClientProperty("html.disable", true)
            text = notification.title
        },
        BorderLayout.CENTER
    )
    top.add(title, BorderLayout.CENTER)
    result.add(top, BorderLayout.NORTH)
    result.add(
    rawWrapText(notification.preview, 14, Color(64, 83, 107), 2).apply {
        // Kept out of focus traversal so Tab moves between the two action buttons only.
        isFocusable = false
    },
    BorderLayout.CENTER
    )
    val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
        isOpaque = false
    }
    actions.add(
        outlinedButton(dismissLabel, onDismiss).apply {
            margin = Insets(7, 13, 7, 13)
        }
    )
    actions.add(
        primaryButton("Посмотреть", onView).apply {
            margin = Insets(7, 16, 7, 16)
        }
    )
    result.add(actions, BorderLayout.SOUTH)
    return result
}

/**
 * Makes the window background transparent where per-pixel translucency is supported;
 * otherwise falls back to an opaque white background.
 */
private fun JWindow.prepareNotificationSurface() {
    // Both panes must be non-opaque or they would cover the transparent window background.
    rootPane.isOpaque = false
    layeredPane.isOpaque = false
    val device = graphicsConfiguration.device
    val transparent = graphicsConfiguration.isTranslucencyCapable &&
        device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
    // Setting a translucent background can throw even when support is reported; any failure drops
    // to the opaque fallback below.
    if (transparent && runCatching { background = Color(0, 0, 0, 0) }.isSuccess) {
        return
    }

    // Opaque fallback; the rounded shape is applied only where supported and its failure is ignored.
    background = Color.WHITE
    if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
        // Uses the current window size, so the window must be sized before this runs. Example: a
        // 404×200 window gets a 392×187 rounded rectangle at (6, 5) with 24 px corner arcs.
        runCatching { shape = RoundRectangle2D.Float(6f, 5f, width - 12f, height - 13f, 24f, 24f) }
    }
}
