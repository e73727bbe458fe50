/*
 * Keeps a system-tray icon with a popup menu, plus small always-on-top cards anchored to the
 * lower-right corner of the screen. A regular notification becomes the latest target for the
 * tray's open action and can raise a single alert card that closes after a timeout. Quiet mentions
 * wait in a queue and appear one card at a time; viewing or dismissing a card removes it and shows
 * the next. Every change to the latest notification, the call state or the queue ends with
 * rebuildMenu, so the popup always matches the fields, and close disposes the windows and removes
 * the icon.
 */
package drabenor.windows.swing

import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import javax.swing.JWindow
import javax.swing.Timer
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
import kotlin.collections.ArrayDeque
import drabenor.windows.calls.DesktopCallUiState
import drabenor.windows.state.DesktopNotification

class WindowsNotificationManager(
    image: Image,
    private val onActivate: (DesktopNotification?) -> Unit,
    private val onAcceptCall: (String) -> Unit,
    private val onRejectCall: (String) -> Unit,
    private val onExit: () -> Unit,
) : AutoCloseable {
    /**
     * Both an unsupported tray and any exception give null here. Every later tray call goes
     * through ?., so the manager still works without a tray.
     */
    private val tray = runCatching {
        if (SystemTray.isSupported()) SystemTray.getSystemTray() else null
    }.getOrNull()
    private var latestNotification: DesktopNotification? = null
    private var incomingCall: DesktopCallUiState? = null
    private var backgroundHintShown = false
    private val popup = PopupMenu()
    /**
     * The icon exists only when the tray does. Its action listener opens the latest notification,
     * the same as the first menu item.
     */
    private val icon = tray?.let {
        TrayIcon(image, "ПалКонт", popup).apply {
            isImageAutoSize = true
            addActionListener { activateLatest() }
        }
    }
    /**
     * Becomes true only when tray.add returned without throwing. The available property reports
     * it, and close resets it.
     */
    private var installed = false
    /**
     * Queue of quiet mentions, kept unique by the pair of id and mentioned account. Its head is
     * the card currently on screen, and finishQuietMention removes it.
     */
    private val quietMentions = ArrayDeque<DesktopNotification>()
    private var quietWindow: JWindow? = null
    private val attention = DesktopNotificationAttention()
    private var alertWindow: JWindow? = null
    private var alertAccount: String? = null
    /**
     * One-shot timer. showAlert restarts it, so each new alert gets the full 6000 ms, and
     * dismissAlert stops it so an old tick cannot close a newer card.
     */
    private val alertTimeout = Timer(6_000) { dismissAlert() }.apply { isRepeats = false }
    val available: Boolean get() = installed
    init {
        // The menu is filled before the icon is added, so the popup is never empty.
        rebuildMenu()
        icon?.let { trayIcon ->
            installed = runCatching {
                tray?.add(trayIcon)
                true
            }.getOrDefault(false)
        }
    }

    fun show(notification: DesktopNotification) {
        // A quiet duplicate is not queued again, but showQuietMention still runs. It does nothing
        // while a card is already visible.
        if (notification.quiet) {
            if (quietMentions.none { it.id == notification.id && it.mentionedAccountId == notification.mentionedAccountId }) {
                quietMentions.addLast(notification)
            }
            showQuietMention()
            rebuildMenu()
            return
        }
        latestNotification = notification
        icon?.toolTip = notification.title.take(63)
        // The alert card is shown only through this callback, which is handed to attention.
        attention.show(notification) { showAlert(notification) }
        rebuildMenu()
    }

    fun retainMentionAccount(accountId: String?) {
        attention.retainAccount(accountId)
        // alertAccount starts as null, so a first call with null keeps the current alert. Any
        // change of account drops the latest notification and closes its alert.
        if (alertAccount != accountId) {
            alertAccount = accountId
            latestNotification = null
            dismissAlert()
        }
        // A null account clears the whole queue; otherwise only other accounts' mentions go. For
        // example, a queue of A, B, A with account A becomes A, A. The visible card is then
        // rebuilt from the new head.
        if (quietMentions.any { it.mentionedAccountId != accountId } || accountId == null) {
            quietMentions.removeAll { it.mentionedAccountId != accountId || accountId == null }
            quietWindow?.dispose()
            quietWindow = null
            showQuietMention()
            rebuildMenu()
        }
    }

    private fun showAlert(notification: DesktopNotification) {
        // Closing any earlier alert first keeps at most one alert window.
        dismissAlert()
        // In headless mode the method returns before the timer is restarted, so no timeout is
        // pending.
        if (GraphicsEnvironment.isHeadless()) return
        val window = JWindow()
        // A non-focusable card does not take keyboard focus from the window the user is typing in.
        window.focusableWindowState = false
        window.isAutoRequestFocus = false
        window.isAlwaysOnTop = true
        window.contentPane = notificationCardContent(
            notification,
            "Закрыть",
            { dismissAlert(); onActivate(notification) },
            ::dismissAlert,
        )
        window.pack()
        // This runs after pack because the rounded shape is sized from the packed width and
        // height.
        window.prepareNotificationSurface()
        val screen = window.graphicsConfiguration.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(window.graphicsConfiguration)
        // A visible quiet card pushes the alert up by its height plus a 12-pixel gap. A 184-pixel
        // quiet card raises the alert by 196 pixels.
        val quietHeight = quietWindow?.takeIf { it.isVisible }?.height?.plus(12) ?: 0
        window.setLocation(
            screen.x + screen.width - insets.right - window.width - 16,
            screen.y + screen.height - insets.bottom - window.height - quietHeight - 16,
        )
        window.isVisible = true
        alertWindow = window
        alertTimeout.restart()
    }

    private fun dismissAlert() {
        alertTimeout.stop()
        alertWindow?.dispose()
        alertWindow = null
    }

    private fun showQuietMention() {
        // Only one quiet card is shown at a time, always the head of the queue.
        if (quietWindow != null || GraphicsEnvironment.isHeadless()) return
        val item = quietMentions.firstOrNull() ?: return
        val window = JWindow()
        window.focusableWindowState = false
        window.isAutoRequestFocus = false
        window.contentPane = quietMentionContent(item, { finishQuietMention(true) }, { finishQuietMention(false) })
        window.pack()
        window.prepareNotificationSurface()
        val screen = window.graphicsConfiguration.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(window.graphicsConfiguration)
        window.setLocation(screen.x + screen.width - insets.right - window.width - 16, screen.y + screen.height - insets.bottom - window.height - 16)
        window.isVisible = true
        quietWindow = window
        // The quiet card takes the corner, so an alert that is already showing is moved to sit 12
        // pixels above it, aligned to its left edge.
        alertWindow?.let { alert -> quietWindow?.let { quiet -> alert.setLocation(quiet.x, quiet.y - alert.height - 12) } }
    }

    private fun finishQuietMention(open: Boolean) {
        // With an empty queue, for example after a menu click races a card button, nothing
        // happens.
        val item = quietMentions.removeFirstOrNull() ?: return
        quietWindow?.dispose()
        quietWindow = null
        if (open) onActivate(item)
        showQuietMention()
        rebuildMenu()
    }

    fun showIncomingCall(call: DesktopCallUiState) {
        // Repeated updates for the same call are ignored, so the balloon message is not shown
        // again.
        if (incomingCall?.callId == call.callId) return
        incomingCall = call
        icon?.toolTip = call.remoteUser.displayName.take(63)
        icon?.displayMessage(
            call.remoteUser.displayName,
            if (call.video) "Входящий видеозвонок ПалКонт" else "Входящий звонок ПалКонт",
            TrayIcon.MessageType.INFO,
        )
        rebuildMenu()
    }

    fun clearIncomingCall(callId: String? = null) {
        // A null id clears any call. A different id leaves the current call in place.
        if (callId != null && incomingCall?.callId != callId) return
        incomingCall = null
        icon?.toolTip = "ПалКонт"
        rebuildMenu()
    }

    fun showBackgroundHint() {
        // The hint is shown at most once for each manager instance.
        if (backgroundHintShown) return
        backgroundHintShown = true
        icon?.displayMessage(
            "ПалКонт работает в фоне",
            "Сообщения и звонки продолжат приходить. Для выхода используйте меню значка ПалКонт.",
            TrayIcon.MessageType.NONE,
        )
    }

    private fun activateLatest() {
        dismissAlert()
        val target = latestNotification
        // The latest notification is cleared before the callback, so the rebuilt menu no longer
        // lists it. With no latest notification, onActivate receives null.
        latestNotification = null
        onActivate(target)
        rebuildMenu()
    }

    private fun rebuildMenu() {
        // The menu is rebuilt from scratch in a fixed order: open, call actions, latest
        // notification, quiet mentions, then exit.
        popup.removeAll()
        popup.add(MenuItem("Открыть ПалКонт").apply { addActionListener { activateLatest() } })
        incomingCall?.let { call ->
            popup.addSeparator()
            // Accepting the call first brings the app forward with a null target, then passes the
            // call id.
            popup.add(MenuItem("Принять звонок").apply { addActionListener { onActivate(null); onAcceptCall(call.callId) } })
            popup.add(MenuItem("Отклонить звонок").apply { addActionListener { onRejectCall(call.callId) } })
        }
        latestNotification?.let { notification ->
            popup.addSeparator()
            popup.add(MenuItem("Открыть: ${notification.title.take(44)}").apply { addActionListener { activateLatest() } })
        }
        if (quietMentions.isNotEmpty()) {
            popup.addSeparator()
            // The count covers the whole queue, while both items act only on the head.
            popup.add(MenuItem("Посмотреть упоминание (${quietMentions.size})").apply { addActionListener { finishQuietMention(true) } })
            popup.add(MenuItem("Отказаться").apply { addActionListener { finishQuietMention(false) } })
        }
        popup.addSeparator()
        popup.add(MenuItem("Выйти").apply { addActionListener { onExit() } })
    }

    override fun close() {
        // The alert, the attention helper and the quiet windows are released before the icon is
        // removed. A failure to remove the icon is swallowed.
        dismissAlert()
        attention.close()
        quietMentions.clear()
        quietWindow?.dispose()
        quietWindow = null
        icon?.let { trayIcon ->
            runCatching { tray?.remove(trayIcon) }
        }
        installed = false
        latestNotification = null
        incomingCall = null
    }
}

/**
 * The quiet card reuses the standard card layout and only changes the label of the dismiss button.
 */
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
    // The surface stays non-opaque, so the card surface and not the window paints the white
    // background. Its preferred size of 392 by 184 includes 18/22 pixel padding.
    val result = NotificationCardSurface().apply {
        background = Color.WHITE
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
        isFocusable = false
    },
    BorderLayout.CENTER
    )
    val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
        isOpaque = false
    }
    // With right-aligned FlowLayout the buttons keep their add order, so dismiss sits to the left
    // of view.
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
    // Non-opaque root and layered panes let a transparent window background show through to the
    // card's own painting.
    rootPane.isOpaque = false
    layeredPane.isOpaque = false
    val device = graphicsConfiguration.device
    val transparent = graphicsConfiguration.isTranslucencyCapable &&
        device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
    // Setting a transparent background can still throw on some configurations. When that happens,
    // the opaque fallback below is used.
    if (transparent && runCatching { background = Color(0, 0, 0, 0) }.isSuccess) {
        return
    }

    // Opaque fallback; the rounded shape is applied only where supported and its failure is ignored.
    background = Color.WHITE
    if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
        // The shape is inset from the packed size. A 392 by 184 window gets a 380 by 171 rectangle
        // at (6, 5) with corner arcs of 24.
        runCatching { shape = RoundRectangle2D.Float(6f, 5f, width - 12f, height - 13f, 24f, 24f) }
    }
}
