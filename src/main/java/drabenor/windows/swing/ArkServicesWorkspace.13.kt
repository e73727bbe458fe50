package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JTextField
import org.json.JSONObject
import drabenor.windows.data.personalMediaRequestPath
import drabenor.windows.live.PalNativeRoomLauncher
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.palConversationAdminRights
import drabenor.windows.state.DesktopController

fun openArkLiveLink(parent: Component, controller: DesktopController, sessionId: String) {
    controller.arkObject("/api/v1/live-sessions/${encode(sessionId)}") { response, error ->
        openArkLiveLinkResult(parent, controller, response, error)
    }
}

fun canPrepareArkLive(capabilities: JSONObject): Boolean =
    capabilities.optBoolean("enabled", false) &&
        capabilities.optBoolean("createEnabled", false)

fun canStartArkLive(
    session: JSONObject,
    capabilities: JSONObject,
    clientMediaReady: Boolean,
): Boolean {
    // A missing permissions object reads as empty, so every permission check then fails.
    val permissions = session.optJSONObject("permissions") ?: JSONObject()
    // Starting needs the start permission, a group_audio session still in draft or scheduled, and
    // media readiness from both the server and this client.
    return permissions.optBoolean("start", false) &&
        session.optString("mode") == "group_audio" &&
        session.optString("status") in setOf("draft", "scheduled") &&
        capabilities.optBoolean("enabled", false) &&
        capabilities.optBoolean("mediaReady", false) &&
        clientMediaReady
}

fun canCancelArkLive(session: JSONObject): Boolean {
    val permissions = session.optJSONObject("permissions") ?: JSONObject()
    return permissions.optBoolean("manage", false) &&
        session.optString("status") in setOf("draft", "scheduled")
}

/**
 * End covers starting and live, while cancel covers draft and scheduled, so at most one of the two
 * applies to a session.
 */
fun canEndArkLive(session: JSONObject): Boolean {
    val permissions = session.optJSONObject("permissions") ?: JSONObject()
    return permissions.optBoolean("manage", false) &&
        session.optString("status") in setOf("starting", "live")
}

fun canJoinArkLive(
    session: JSONObject,
    capabilities: JSONObject,
    clientMediaReady: Boolean,
): Boolean {
    val permissions = session.optJSONObject("permissions") ?: JSONObject()
    return permissions.optBoolean("join", false) &&
        session.optString("mode") == "group_audio" &&
        session.optString("status") == "live" &&
        capabilities.optBoolean("enabled", false) &&
        capabilities.optBoolean("mediaReady", false) &&
        clientMediaReady
}

/**
 * Any kind other than "channel", including an empty one, gets "members".
 */
fun arkLiveAccessPolicy(conversationKind: String): String =
    if (conversationKind == "channel") "subscribers" else "members"

internal fun showArkLiveSessionDialog(
    parent: Component,
    controller: DesktopController,
    initialSession: JSONObject,
    capabilities: JSONObject,
    onCatalogChanged: () -> Unit = {},
) {
    val sessionId = initialSession.optString("id").trim()
    if (sessionId.isBlank()) {
        UiDialogs.showMessageDialog(
            parent,
            "Сервер вернул эфир без идентификатора",
            "ПалЭфир", JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    val shell = secondaryDialog(
        owner = parent,
        title = initialSession.optString("title", "ПалЭфир"),
        width = 680,
        height = 680,
    )
    val clientMediaReady = PalNativeRoomLauncher.isRuntimeAvailable()
    // Re-parsing the text gives a separate copy, so later updates to current never change the
    // caller's initialSession.
    val current = AtomicReference(JSONObject(initialSession.toString()))
    val busy = AtomicBoolean(false)
    val closed = AtomicBoolean(false)
    val errorMessage = AtomicReference<String?>(null)
    val realtimeMessage = AtomicReference(
        if (controller.liveConnected) "Подключается обновление состояния…"
        else "Нет связи с каналом обновлений; доступно ручное обновление"
    )
    val reloadGeneration = AtomicLong(0)
    val watch = AtomicReference<AutoCloseable?>(null)
    // Held in references so that render and reload can be passed into the handlers before either
    // lambda exists, and so they can trigger each other.
    val render = AtomicReference<(() -> Unit)?>(null)
    val reload = AtomicReference<(() -> Unit)?>(null)
    reload.set {
        // Each reload takes a new generation number, and the handler gets both that number and the
        // live counter to compare against.
        val generation = reloadGeneration.incrementAndGet()
        controller.arkObject("/api/v1/live-sessions/${encode(sessionId)}") { response, error ->
            reloadArkLiveSessionResult(
                closed, generation, reloadGeneration, errorMessage,
                current, render, response, error,
            )
        }
    }
    render.set {
        renderArkLiveSession(
            closed, current, shell, realtimeMessage, errorMessage,
            sessionId, render, capabilities, clientMediaReady, busy,
            controller, onCatalogChanged, watch, parent, reload,
        )
    }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            // getAndSet closes the watch at most once, even if windowClosed fires again, and sets
            // closed for callbacks still in flight.
            if (!closed.getAndSet(true)) watch.get()?.close()
        }
    })
    // The first render runs before the watch starts, so the dialog shows initialSession at once;
    // the watch resumes from its revision, or 1 if it has none.
    render.get()?.invoke()
    watch.set(controller.watchArkLiveSession(
        sessionId, current.get().optLong("revision", 1L),
    ) { response ->
        watchArkLiveSessionUpdate(
            closed, realtimeMessage, render, errorMessage,
            reload, onCatalogChanged, current, response,
        )
    })
    shell.open()
}

fun openArkPaymentReturn(parent: Component, controller: DesktopController, orderId: Int) {
    controller.arkObject(
        "/api/v1/stores/orders/$orderId/pay-yookassa/status",
        "POST", JSONObject(),
    ) { response, error -> openArkPaymentReturnResult(parent, orderId, response, error) }
}
fun showOwnBlogProfileAction(parent: Component, controller: DesktopController) {
    controller.arkObject("/api/v1/blogs/me") { workspace, error ->
        showOwnBlogProfileResult(parent, controller, workspace, error)
    }
}
fun showOwnStoreProfileAction(parent: Component, controller: DesktopController) {
    // A missing session or user is not "business" either, so it also gets the tariff dialog.
    if (controller.session?.user?.accountTier != "business") {
        showBusinessTariffDialog(parent, controller)
        return
    }
    controller.arkObject("/api/v1/me/store") { response, error ->
        showOwnStoreProfileResult(parent, controller, response, error)
    }
}

fun showMediaSettingsAction(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
) {
    showMediaSettingsDialog(
        parent, controller,
        JSONObject()
            .put("id", item.id).put("title", item.title).put("artist", item.artist)
            .put("visibility", item.visibility).put("spoiler", item.spoiler)
            .put("rightsConfirmed", item.rightsConfirmed),
    ) { controller.refresh() }
}
fun showMediaRenameAction(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
) {
    val shell = secondaryDialog(parent, "Название материала", 560, 390)
    val title = JTextField(item.title)
    val artist = JTextField(item.artist)
    val status = label(
        "Внутреннее название видно в Вашей медиатеке.", 11, PalColors.MUTED,
    )
    val save = AtomicReference<JButton?>(null)
    // The click handler must disable the button it belongs to, so the button goes into a reference
    // first.
    save.set(primaryButton("Сохранить") {
        val cleanTitle = title.text.trim()
        if (cleanTitle.isBlank()) {
            status.foreground = PalColors.DANGER
            status.text = "Введите название"
            return@primaryButton
        }
        // Disabled so a second click cannot send a duplicate update; the result handler receives
        // the button.
        save.get()!!.isEnabled = false
        controller.updateMedia(
            item, title = cleanTitle, artist = artist.text.trim(),
        ) { success, error ->
            showMediaRenameResult(shell, save, status, success, error)
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) })
    shell.body.run {
        add(label("Название", 12, PalColors.MUTED, true)); add(vGap(5)); add(title)
        add(vGap(11)); add(label("Автор или исполнитель", 12, PalColors.MUTED, true))
        add(vGap(5)); add(artist); add(vGap(12)); add(status); add(Box.createVerticalGlue())
        add(save.get())
    }
    shell.open()
}
fun showMediaVisibilityAction(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
    onUpdated: (PalMediaItem) -> Unit = ::mediaVisibilityUpdated,
) {
    // Only the owner can change visibility; anyone else gets no dialog and no request.
    if (controller.session?.user?.id != item.ownerId) return
    // Every visibility other than "profile" counts as closed, so this action opens it.
    val opening = item.visibility != "profile"
    if (opening && !item.rightsConfirmed) {
        val choice = UiDialogs.showOptionDialog(
            parent,
            "Я подтверждаю, что имею право открывать этот материал другим пользователям.\n\nОткрывайте другим только материалы, которые Вы вправе распространять.",
            "Показывать в профиле?", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE, null,
            arrayOf("Подтверждаю и открываю", "Отмена"), "Отмена",
        )
        // The first option has index 0, which equals YES_OPTION; "Отмена" or closing the dialog
        // cancels.
        if (choice != JOptionPane.YES_OPTION) return
    }
    // Closing sends rightsConfirmed = false, so the next opening asks for confirmation again.
    controller.updateMedia(
        item,
        visibility = if (opening) "profile" else "private",
        rightsConfirmed = opening,
        onUpdated = onUpdated,
    ) { success, error -> showMediaVisibilityResult(parent, success, error) }
}

const val DRABENOR_WALLET_ENABLED = false

private val ADMIN_PERMISSION_OPTIONS: Map<String, String> = palConversationAdminRights.toMap()

fun arkMediaManagementPath(): String =
    personalMediaRequestPath("all", "", "newest", offset = 0, limit = 48)

fun mediaCommentThreadPath(mediaId: String): String =
    "/api/v1/media/${encode(mediaId)}/comments/thread"

fun storeProductCommentThreadPath(storeId: Int, productId: Int): String =
    "/api/v1/stores/$storeId/products/$productId/comments/thread"
