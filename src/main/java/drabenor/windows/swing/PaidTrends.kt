package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URLEncoder
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer

import org.json.JSONObject

import drabenor.windows.data.parseBlog
import drabenor.windows.data.parseUser
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageReference
import drabenor.windows.model.PalTrendTarget
import drabenor.windows.state.DesktopController
import drabenor.windows.state.MarketplaceClient

/**
 * Returns true only for a published, locally sent message in a known public group or channel that
 * is neither a thread post nor a supplement and has no system_event entity. If no conversation
 * matches, the safe call yields a null kind, which is not in the set, so the result is false.
 */
fun canSendMessageToTrend(controller: DesktopController, message: PalMessage): Boolean {
    val conversation = controller.conversations.firstOrNull { it.id == message.conversationId }
    return conversation?.kind in setOf("group", "channel") &&
        conversation?.accessMode == "public" && message.threadPostId == null &&
        message.supplementToId == null && message.published &&
        message.localDeliveryState == "sent" && message.entities.none { it.type == "system_event" }
}

/**
 * Passes no quantity, so the choice of amount is left to paidTrends.send.
 */
fun sendPaidTrend(controller: DesktopController, kind: String, targetId: String) {
    controller.paidTrends.send(PalTrendTarget(kind, targetId))
}

/**
 * Shows a dialog for spending trend credits on one target. It captures the session token at open
 * and treats any later token change as a reason to stop acting or to close.
 */
fun showPaidTrendAmount(
    parent: Component,
    controller: DesktopController,
    kind: String,
    targetId: String
) {
    // Without a session token, no dialog is opened.
    val account = controller.session?.token ?: return
    val target = PalTrendTarget(kind, targetId)
    val trendActions = controller.paidTrends
    val shell = secondaryDialog(parent, "В тренд", 480, 340)
    val body = ScrollableColumn()
    val balance = label("Загрузка…", 15)
    val notice = wrapText("", 13, PalColors.MUTED, 3)
    // Prefills the quantity of a send still pending for this target, otherwise 1.
    val quantity = JTextField((trendActions.pendingQuantity(target)?.toInt() ?: 1).toString()).apply {
        font = palFont(16); maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    // The wallet stays null until the first credits fetch answers, and render treats null as a
    // zero balance.
    var wallet: JSONObject? = null
    // Set once the window closes, so late fetch callbacks and clicks do nothing.
    var closed = false
    val support = primaryButton("В тренд") {
        // Text that is not a number or is outside 1..10,000,000, such as "0" or "abc", is ignored
        // without any message.
        val value = quantity.text.toIntOrNull()?.takeIf { it in 1..10_000_000 } ?: return@primaryButton
        // Ignores clicks after close or after the account changed under the open dialog.
        if (closed || account != controller.session?.token) return@primaryButton
        // The callback passed to send disposes the dialog.
        trendActions.send(target, value) { shell.dispose() }
    }
    // Rebuilds every widget's state from wallet, trendActions and the field text. It runs on
    // edits, controller and trend events, wallet fetches and first show, so it must stay cheap and
    // free of side effects other than dispose.
    fun render() {
        if (account != controller.session?.token) {
            shell.dispose()
            return
        }
        balance.text = wallet?.let { "На балансе: ${it.optLong("balance")}" } ?: "Загрузка…"
        notice.text = trendActions.error(target).orEmpty()
        val pending = trendActions.pendingQuantity(target)
        val value = quantity.text.toIntOrNull()?.takeIf { it in 1..10_000_000 }
        // While a send is busy or pending, the field is locked, so the shown amount cannot drift
        // from the pending one.
        quantity.isEnabled = !trendActions.busy(target) && pending == null
        support.text = if (pending != null) {
            "Проверить отправку"
        } else {
            "В тренд · списать ${value ?: 0}"
        }
        // Example: with a balance of 5, a value of 7 disables the button and 5 enables it. A
        // pending send stays clickable whatever the text or balance. An unknown wallet counts as
        // 0, so the button stays disabled.
        support.isEnabled = when {
            trendActions.busy(target) -> false
            pending != null -> true
            value == null -> false
            else -> value <= (wallet?.optLong("balance") ?: 0L)
        }
    }
    quantity.document.addDocumentListener(simpleDocumentListener { render() })
    listOf(
        balance,
        vGap(12),
        label("Количество трендов", 14),
        quantity,
        vGap(12),
        support,
        notice,
        flatButton("Купить тренды") { showTrendWallet(shell.dialog, controller) }
    ).forEach(body::add)
    shell.content.add(body)
    // Both subscriptions are released in windowClosed, and nothing else releases them.
    val listener = controller.addListener { render() }
    val trendListener = trendActions.listen { render() }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent?) {
            closed = true
            listener.close()
            trendListener.close()
        }

        // Refetches credits on every activation, so the balance updates after returning from the
        // purchase dialog.
        override fun windowActivated(event: WindowEvent?) {
            // The error is ignored here, and a null result puts the balance label back to the
            // loading text.
            controller.arkObject("/api/v1/trend-credits") { result, _ ->
                if (closed || account != controller.session?.token) return@arkObject
                wallet = result
                render()
            }
        }
    })
    // The first render runs only after the dialog is shown.
    shell.openAfterShown { render() }
}

/**
 * Dialog for buying trend credits. Purchase is allowed only when the server reports canPurchase
 * and the quantity is in range.
 */
fun showTrendWallet(parent: Component, controller: DesktopController) {
    val account = controller.session?.token ?: return
    val shell = secondaryDialog(parent, "Тренды", 480, 330)
    val body = ScrollableColumn()
    val balance = label("Загрузка…", 15)
    // Stays false until a credits fetch succeeds with canPurchase true.
    var eligible = false
    val quantity = JTextField("10").apply {
        font = palFont(16); maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val purchase = primaryButton("Купить тренды") {
        val value = quantity.text.toIntOrNull()?.takeIf { it in 1..10_000_000 }
        // With no checkout available, or with invalid input, the click does nothing.
        val checkout = controller.tariffCheckout()
        if (account == controller.session?.token && value != null && checkout != null) {
            showTariffCheckoutWindow(
                shell.dialog,
                checkout,
                trendQuantity = value,
                onClosed = { controller.paidTrends.refresh() },
                observeAccount = { onClose ->
                    controller.addListener {
                        if (!checkout.isActive) onClose()
                    }
                }
            )
        }
    }
    // Disabled until the first fetch decides eligibility.
    purchase.isEnabled = false
    listOf(
        balance,
        vGap(12),
        label("Количество трендов", 14),
        quantity,
        vGap(12),
        label("1 тренд — 1 ₽", 14),
        purchase,
        wrapText(
            "Покупка трендов доступна в тарифах Premium и Business",
            13,
            PalColors.MUTED,
            2
        )
    ).forEach(body::add)
    fun render() {
        // Example: eligible with text "10" enables the button, while "0", an empty field or
        // ineligibility disables it.
        purchase.isEnabled = eligible && quantity.text.toIntOrNull()?.let { it in 1..10_000_000 } == true
    }
    quantity.document.addDocumentListener(simpleDocumentListener { render() })
    shell.content.add(body)
    var closed = false
    // Closes the dialog as soon as the session token differs from the one captured at open.
    val listener = controller.addListener {
        if (account != controller.session?.token) shell.dispose()
    }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent?) {
            closed = true
            listener.close()
        }
        override fun windowActivated(event: WindowEvent?) {
            // On failure, the label shows the error text or becomes empty, and eligibility drops
            // to false.
            controller.arkObject("/api/v1/trend-credits") { result, error ->
                if (closed || account != controller.session?.token) return@arkObject
                balance.text = result?.let { "На балансе: ${it.optLong("balance")}" } ?: error.orEmpty()
                eligible = result?.optBoolean("canPurchase") ?: false
                render()
            }
        }
    })
    // No initial render is needed, because purchase starts disabled and the first activation fetch
    // calls render.
    shell.openAfterShown { }
}

fun installPaidTrendQuantity(button: JButton, open: () -> Unit) =
    installButtonLongPress(button, open)

// Opens on a 500 ms left-button hold, a right click or Shift+F10.
fun installButtonLongPress(button: JButton, open: () -> Unit) {
    button.putClientProperty("drabenor.ownsContextMenu", true)
    // Records that the hold timer fired during the current press, so the release can be swallowed.
    var held = false
    // Fires once. Clearing armed and pressed first keeps the button's normal click action from
    // also running when the mouse is released.
    val timer = Timer(500) {
        if (button.isEnabled && button.isShowing) {
            held = true
            button.model.isArmed = false
            button.model.isPressed = false
            open()
        }
    }.apply { isRepeats = false }
    // Stops a running hold if the button is hidden or removed mid-press.
    button.addHierarchyListener { if (!button.isShowing) timer.stop() }
    button.addMouseListener(object : MouseAdapter() {
        override fun mousePressed(event: MouseEvent) {
            // Only a left press on an enabled button starts a hold.
            if (SwingUtilities.isLeftMouseButton(event) && button.isEnabled) {
                held = false
                timer.start()
            }
        }

        // Disarming again before the model sees the release prevents an action event after a long
        // press. A right-button release opens directly, with no hold needed.
        override fun mouseReleased(event: MouseEvent) {
            timer.stop()
            if (held) {
                button.model.isArmed = false
                event.consume()
            }
            if (SwingUtilities.isRightMouseButton(event) && button.isEnabled) open()
        }

        // Dragging off the button cancels the hold.
        override fun mouseExited(event: MouseEvent) { timer.stop() }
    })
    // Keyboard equivalent through the button's default focused input map.
    button.inputMap.put(KeyStroke.getKeyStroke("shift F10"), "trendQuantity")
    button.actionMap.put("trendQuantity", object : AbstractAction() {
        override fun actionPerformed(event: ActionEvent?) { if (button.isEnabled) open() }
    })
}

/**
 * Opens the content behind a paid trend entry. Messages are opened locally, and all other kinds
 * are resolved through a server lookup.
 */
fun openPaidTrendEntry(parent: Component, controller: DesktopController, item: JSONObject) {
    val account = controller.session?.token ?: return
    // Message entries open from their destination ids without a fetch, and an entry without a
    // destination is ignored.
    if (item.optString("targetKind") == "message") {
        val destination = item.optJSONObject("destination") ?: return
        openMessageSourceLink(
            parent,
            controller,
            PalMessageReference(
                destination.optString("conversationId"),
                destination.optString("messageId")
            )
        )
        return
    }
    // Both query values are URL-encoded, so ids containing & or = cannot break the query.
    controller.arkObject(
        "/api/v1/trend-credits/content?targetKind=${URLEncoder.encode(item.optString("targetKind"), "UTF-8")}" +
            "&targetId=${URLEncoder.encode(item.optString("targetId"), "UTF-8")}"
    ) { content, error ->
        if (account != controller.session?.token) return@arkObject
        // Falls back to a fixed notice when the server gives no error text.
        if (content == null) {
            controller.showNotice(error ?: "Публикация недоступна")
            return@arkObject
        }
        // Dispatches on the kind returned by the server, not the entry's, and unknown kinds do
        // nothing.
        when (content.optString("targetKind")) {
            "profile" -> content.optJSONObject("user")?.let {
                showUserProfileDialog(parent, controller, parseUser(it))
            }
            "store_product" -> {
                // Unlike the opt calls, getJSONObject and getInt throw JSONException if the
                // destination or its ids are missing.
                val destination = content.getJSONObject("destination")
                controller.openTrendStoreProduct(
                    destination.getInt("storeId"),
                    destination.getInt("productId")
                ) { store, product, snapshot ->
                    showStoreProductDialog(
                        parent,
                        controller,
                        store,
                        product,
                        snapshot,
                        {}
                    )
                }
            }
            "store" -> controller.openStoreLink(content.getJSONObject("destination").getInt("storeId"))
            "marketplace" -> showMarketplaceDetail(
                parent,
                controller,
                MarketplaceClient(controller),
                item.optString("targetId")
            ) {}
            "media_item" -> showPaidTrendMediaLibrary(parent, controller, content)
            "blog_material" -> {
                // Both material and blog are required, and if either is missing nothing opens.
                val material = content.optJSONObject("material") ?: return@arkObject
                val blog = content.optJSONObject("blog") ?: return@arkObject
                showPublicBlogMaterialReader(
                    parent,
                    controller,
                    parseBlog(blog),
                    material
                ) {}
            }
        }
    }
}
