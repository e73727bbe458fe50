/*
 * Support code for showing paid trend entries: it picks a preview image, detects audio, tells
 * single clicks from double clicks, lays a badge over a photo, ranks rows and opens a preview
 * dialog. showPaidTrendPreview records the session token at open time. It hands
 * PaidTrendPreviewPanel callbacks that load images, content and comment threads through
 * DesktopController or open an entry's original or author. Each network reply and each navigation
 * is passed on only while the session token still equals that recorded one. A controller listener
 * disposes the dialog once the token changes, and closing the window releases both the panel and
 * that listener.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import org.json.JSONObject
import drabenor.windows.data.parseAttachment
import drabenor.windows.data.parseUser
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

internal fun paidTrendPreviewImage(
    controller: DesktopController,
    item: JSONObject
): BufferedImage? {
    // Sources are tried in order: the profile avatar, then the attachment, then the remote
    // imageUrl.
    val preview = item.optJSONObject("preview") ?: return null
    preview.optJSONObject("profile")?.let { return controller.userAvatarImage(parseUser(it)) }
    preview.optJSONObject("attachment")?.let {
        val attachment = parseAttachment(it)
        // An unavailable or spoilered attachment yields null and does not fall back to imageUrl.
        return if (attachment.available && !attachment.spoiler) controller.attachmentPreviewImage(attachment) else null
    }
    // The cache key combines target kind and id as trend-<kind>-<id>.
    return controller.remoteImage("trend-${item.optString("targetKind")}-${item.optString("targetId")}", preview.optString("imageUrl"), 384)
}

/**
 * An entry counts as audio if mediaKind is "audio" or the attachment's mimeType starts with
 * "audio/". An entry with no preview object is not audio.
 */
internal fun paidTrendIsAudio(item: JSONObject): Boolean {
    val preview = item.optJSONObject("preview") ?: return false
    return preview.optString("mediaKind") == "audio" ||
        preview.optJSONObject("attachment")?.optString("mimeType")?.startsWith("audio/") == true
}

// A single click opens the preview once the double-click interval has passed; a double click opens the original instead.
internal fun installPaidTrendPreviewGesture(
    button: JButton,
    preview: () -> Unit,
    original: () -> Unit
) {
    // The system double-click interval is used, or 300 if it is absent or not an Int, and it is
    // clamped to 200..600. For example, 150 becomes 200 and 800 becomes 600.
    val delay = (Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval") as? Int ?: 300)
        .coerceIn(200, 600)
    // One-shot timer, so a single click opens the preview at most once.
    val timer = Timer(delay) { preview() }
        .apply { isRepeats = false }
    // Every action event restarts the timer, including the second press of a double click. The
    // mouseClicked handler then stops it, so only original() runs.
    button.addActionListener { timer.restart() }
    button.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(event: MouseEvent) {
            if (SwingUtilities.isLeftMouseButton(event) && event.clickCount == 2) {
                timer.stop()
                original()
            }
        }
    })
    // Drops a pending preview when the button is hidden or removed from the screen.
    button.addHierarchyListener { if (!button.isShowing) timer.stop() }
}

/**
 * Replaces the surface's layout with BorderLayout and pins the badge bottom-left, 8 px in from the
 * left and 6 px up from the bottom.
 */
internal fun installPaidTrendOverlay(surface: JPanel, badge: JComponent) {
    surface.layout = BorderLayout()
    surface.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        name = "trendPhotoOverlay"
        isOpaque = false
        border = BorderFactory.createEmptyBorder(0, 8, 6, 0)
        add(badge)
    }, BorderLayout.SOUTH)
}

internal fun showPaidTrendPreview(
    parent: Component,
    controller: DesktopController,
    entries: List<JSONObject>,
    index: Int,
    next: Int,
    more: Boolean,
    openOriginal: ((JSONObject) -> Unit)? = null,
    openAuthor: ((JSONObject) -> Unit)? = null
) {
    // Nothing opens without entries or without a signed-in session.
    if (entries.isEmpty()) return
    val account = controller.session?.token ?: return
    val shell = secondaryDialog(parent, "Тренды", 520, 680, false)
    // Replies and actions are dropped once the signed-in account has changed.
    val panel = PaidTrendPreviewPanel(entries, index, next, more,
        { paidTrendPreviewImage(controller, it) },
        { item ->
            shell.dispose()
            // The dialog is disposed before the token check, so a click after an account switch
            // still closes it but opens nothing.
            if (controller.session?.token == account) {
                openOriginal?.invoke(item) ?: openPaidTrendEntry(parent, controller, item)
            }
        },
        { path, callback ->
            controller.arkObject(path) { value, error ->
                if (controller.session?.token == account) callback(value, error)
            }
        },
        { item, callback ->
            controller.arkObject(
                "/api/v1/trend-credits/content?targetKind=${item.optString("targetKind")}&targetId=${item.optString("targetId")}"
            ) { value, _ -> if (controller.session?.token == account) callback(value) }
        },
        { item, next, callback ->
            PaidTrendContentPanel(controller, item, next, callback).let {
                // The content view closes its panel through the panel's own close.
                PaidTrendContentView(it, it::close)
            }
        },
        { user: PalUser -> userAvatarIcon(controller, user, 64, false) },
        { item ->
            shell.dispose()
            if (controller.session?.token == account) {
                openAuthor?.invoke(item) ?: openPaidTrendAuthor(parent, controller, item)
            }
        },
        { item: JSONObject -> paidTrendAuthorIcon(controller, item) },
        { item, source ->
            val kind = item.optString("targetKind")
            // The same kind and id feed both the GET thread path and the POST body below.
            val id = item.optString("targetId")
            ArkCommentThreadPanel(controller,
                "/api/v1/trend-credits/comments/thread?targetKind=$kind&targetId=$id", "Комментарии",
                sourceContent = source,
                loadThread = { reply ->
                    controller.arkObject(
                        "/api/v1/trend-credits/comments/thread", "POST",
                        JSONObject().put("targetKind", kind).put("targetId", id)
                    ) { value, error -> if (controller.session?.token == account) reply(value, error) }
                },
                embedded = true,
            )
        }
    )
    shell.content.add(panel, BorderLayout.CENTER)
    // An account change closes the dialog; any other controller change only repaints.
    val changes = controller.addListener {
        if (controller.session?.token != account) shell.dispose() else panel.repaint()
    }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        // Runs after dispose, so the panel and the listener are released however the dialog
        // closes.
        override fun windowClosed(event: WindowEvent) {
            panel.close()
            changes.close()
        }
    })
    shell.openAfterShown {}
}

/**
 * distinctBy keeps the first row for each targetKind:targetId. Ranks are 1-based and counted after
 * duplicates are removed, so rows A, A, B become A=1 and B=2. Each row is copied through toString,
 * so the input objects are never modified.
 */
internal fun rankedPaidTrends(rows: List<JSONObject>): List<JSONObject> = rows
    .distinctBy { "${it.optString("targetKind")}:${it.optString("targetId")}" }
    .mapIndexed { index, item -> JSONObject(item.toString()).put("rank", index + 1) }
