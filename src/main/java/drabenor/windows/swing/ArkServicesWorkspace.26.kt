package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JOptionPane
import javax.swing.JPanel
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.state.DesktopController

private fun renderArkLiveSessionDialog(
    closed: Ref.BooleanRef,
    current: Ref.ObjectRef<JSONObject>,
    shell: SecondaryDialog,
    realtimeMessage: Ref.ObjectRef<String>,
    errorMessage: Ref.ObjectRef<String?>,
    sessionId: String,
    render: Ref.ObjectRef<(() -> Unit)?>,
    capabilities: JSONObject,
    clientMediaReady: Boolean,
    busy: Ref.BooleanRef,
    controller: DesktopController,
    onCatalogChanged: () -> Unit,
    watch: Ref.ObjectRef<WebSocket?>,
    parent: Component,
    reload: Ref.ObjectRef<(() -> Unit)?>,
) {
    // Callbacks and socket events can still call render after the dialog is closed, so a closed
    // dialog is never rebuilt.
    if (closed.element) {
        return
    }
    val permissions = current.element.optJSONObject("permissions") ?: JSONObject()
    val state = current.element.optString("status")
    val firstContext =
        current.element
            .optJSONArray("contexts")
            ?.optJSONObject(0)
            ?.optString("title")
            .orEmpty()
    // Every call rebuilds the whole body from the current Ref values. Render can be called any
    // number of times, and each action just updates state and calls render or reload again.
    shell.body.removeAll()
    val header = JPanel(BorderLayout(8, 0)).apply { isOpaque = false }
    header.add(
        flatButton("Назад") {
            shell.dispose()
        },
        BorderLayout.WEST,
    )
    val copyAction = outlinedButton("Копировать ссылку") {
        copyText("https://app.example/efir/$sessionId")
        realtimeMessage.element = "Ссылка на эфир скопирована"
        // Render goes through the Ref so that the message shows at once without refetching the
        // session.
        render.element?.invoke()
    }
    header.add(copyAction, BorderLayout.EAST)
    shell.body.add(header)
    shell.body.add(vGap(13))
    shell.body.add(
        rawLabel(
            current.element.optString("title", "ПалЭфир"),
            23,
            PalColors.INK,
            true,
        ),
    )
    shell.body.add(vGap(7))
    val modeTitle = liveModeTitle(current.element.optString("mode"))
    val statusTitle =
        liveStatusTitle(state)
    shell.body.add(
        label(
            "$modeTitle · $statusTitle",
            12,
            PalColors.BLUE,
            true,
        ),
    )
    val description = current.element.optString("description")
    if (description.isNotBlank()) {
        shell.body.add(vGap(13))
        shell.body.add(rawWrapText(description, 13, PalColors.INK, 6))
    }
    if (firstContext.isNotBlank()) {
        shell.body.add(vGap(11))
        shell.body.add(wrapText("Связан с разделом: $firstContext", 11, PalColors.MUTED, 2))
    }
    shell.body.add(vGap(11))
    shell.body.add(label(realtimeMessage.element, 11, PalColors.MUTED))
    errorMessage.element?.let { message ->
        shell.body.add(vGap(8))
        shell.body.add(wrapText(message, 11, PalColors.DANGER, 3))
    }
    shell.body.add(vGap(16))
    val actions = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
    // Start is offered only when the session, server capabilities and local media all allow it. A
    // user who may start a draft or scheduled session sees the reason instead of a button.
    if (canStartArkLive(current.element, capabilities, clientMediaReady)) {
        val startAction = primaryButton("Запустить эфир") {
            commandArkLiveSession(
                busy,
                errorMessage,
                render,
                controller,
                sessionId,
                current,
                closed,
                realtimeMessage,
                onCatalogChanged,
                "start",
            )
        }
        // With an unbounded width, BoxLayout stretches the button across the column while its
        // height stays at 43.
        startAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
        // Actions are disabled during a pending command, so a second click cannot send an
        // overlapping request.
        startAction.isEnabled = !busy.element
        actions.add(startAction)
        actions.add(vGap(7))
    } else if (
        permissions.optBoolean("start") &&
        state in setOf("draft", "scheduled")
    ) {
        actions.add(
            wrapText(
                "Запуск откроется только после готовности серверного и Windows-медиаконтура.",
                11,
                PalColors.MUTED,
                3,
            ),
        )
        actions.add(vGap(7))
    }
    if (canJoinArkLive(current.element, capabilities, clientMediaReady)) {
        val joinAction = primaryButton("Открыть эфир") {
            joinArkLiveSession(
                busy,
                current,
                capabilities,
                clientMediaReady,
                errorMessage,
                realtimeMessage,
                render,
                controller,
                sessionId,
                closed,
                watch,
                shell,
                parent,
                onCatalogChanged,
            )
        }
        joinAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
        joinAction.isEnabled = !busy.element
        actions.add(joinAction)
        actions.add(vGap(7))
    } else if (permissions.optBoolean("join") && state == "live") {
        actions.add(
            wrapText(
                if (current.element.optString("mode") == "group_audio") {
                    "Голосовая комната временно недоступна."
                } else {
                    "Этот формат ПалЭфира ещё находится в разработке."
                },
                11,
                PalColors.MUTED,
                3,
            ),
        )
        actions.add(vGap(7))
    }
    if (canCancelArkLive(current.element)) {
        val cancelAction = outlinedButton("Отменить эфир") {
            commandArkLiveSession(
                busy,
                errorMessage,
                render,
                controller,
                sessionId,
                current,
                closed,
                realtimeMessage,
                onCatalogChanged,
                "cancel",
            )
        }
        cancelAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
        cancelAction.isEnabled = !busy.element
        actions.add(cancelAction)
        actions.add(vGap(7))
    }
    if (canEndArkLive(current.element)) {
        val endAction = outlinedButton("Завершить эфир") {
            commandArkLiveSession(
                busy,
                errorMessage,
                render,
                controller,
                sessionId,
                current,
                closed,
                realtimeMessage,
                onCatalogChanged,
                "end",
            )
        }
        endAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
        endAction.isEnabled = !busy.element
        actions.add(endAction)
    }
    shell.body.add(actions)
    // The glue takes up the spare height, which keeps the refresh button at the bottom of the
    // dialog.
    shell.body.add(Box.createVerticalGlue())
    val refreshAction = outlinedButton("Обновить состояние") {
        reload.element?.invoke()
    }
    refreshAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
    refreshAction.isEnabled = !busy.element
    shell.body.add(refreshAction)
    // The body was changed after it was shown, so layout and painting must be redone by hand.
    shell.revalidate()
    shell.repaint()
}

private fun handleArkLiveSessionEvent(
    closed: Ref.BooleanRef,
    realtimeMessage: Ref.ObjectRef<String>,
    render: Ref.ObjectRef<(() -> Unit)?>,
    errorMessage: Ref.ObjectRef<String?>,
    reload: Ref.ObjectRef<(() -> Unit)?>,
    onCatalogChanged: () -> Unit,
    current: Ref.ObjectRef<JSONObject>,
    event: JSONObject,
) {
    // Socket events can arrive after the dialog has closed; they are then dropped without touching
    // state.
    if (closed.element) {
        return
    }
    // Unknown event types fall through and change nothing.
    when (event.optString("type")) {
        "live.subscribed" -> {
            event.optJSONObject("session")?.let { session ->
                current.element = JSONObject(session.toString())
            }
            realtimeMessage.element = "Изменения приходят в реальном времени"
            // A successful subscription clears any earlier error.
            errorMessage.element = null
            render.element?.invoke()
        }

        "live.connection" -> {
            realtimeMessage.element =
                if (event.optBoolean("connected")) {
                    "Подключается обновление состояния…"
                } else {
                    "Нет связи с каналом обновлений; доступно ручное обновление"
                }
            render.element?.invoke()
        }

        // Session lifecycle changes reload the session and the catalog.
        "live.session.starting",
        "live.session.started",
        "live.session.ending",
        "live.session.ended",
        "live.session.failed",
        "live.session.cancelled" -> {
            realtimeMessage.element = "Получено новое состояние эфира"
            // These events do not update current directly. The session is reloaded from the
            // server, and the catalog is told to refresh too.
            reload.element?.invoke()
            onCatalogChanged()
        }

        "live.unsubscribed" -> {
            realtimeMessage.element = "Обновление состояния отключено"
            render.element?.invoke()
        }

        "live.error" -> {
            val message = event.optString("message")
            // A blank server message falls back to a generic text.
            errorMessage.element = message.ifBlank { "ПалЭфир недоступен" }
            render.element?.invoke()
        }
    }
}

private fun handleArkPaymentReturn(
    parent: Component,
    orderId: Int,
    response: JSONObject?,
    error: String?,
) {
    // A null response means the status could not be fetched. The error text is shown, or a default
    // when there is none.
    if (response == null) {
        UiDialogs.showMessageDialog(
            parent,
            error ?: "Статус оплаты недоступен",
            "Заказ №$orderId",
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    // The order may come nested under "order" or as the response itself.
    val order = response.optJSONObject("order") ?: response
    UiDialogs.showMessageDialog(
        parent,
        "Статус заказа: ${order.optString("status", "—")}\nОплата: ${order.optString("paymentStatus", "—")}",
        "Заказ №$orderId",
        JOptionPane.INFORMATION_MESSAGE,
    )
}

private fun handleOwnBlogProfileLoaded(
    parent: Component,
    controller: DesktopController,
    workspace: JSONObject?,
    error: String?,
) {
    // An error containing "404" is not reported. The editor then opens with a null blog, and any
    // other failure stops here.
    if (workspace == null && error?.contains("404") != true) {
        UiDialogs.showMessageDialog(
            parent,
            error ?: "Блог недоступен",
            "Блог",
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    // The blog may come nested under "blog" or as the workspace itself, and it is null in the 404
    // case.
    val blog = workspace?.optJSONObject("blog") ?: workspace
    showBlogProfileEditor(parent, controller, blog) {
        controller.refresh()
    }
}
