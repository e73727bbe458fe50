/*
 * Opens the tariff and trend-purchase window and formats what it shows: order states, rouble
 * amounts and dates. At most one such window exists per owner key. The key and the window's
 * TariffPanel are stored as client properties on the dialog's root pane, so a repeated request
 * finds the open window, raises it and tells its panel the user came back. These properties are
 * cleared when the window closes. When closing, it also releases the panel, the account
 * subscription and the caller's close hook.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.math.BigDecimal
import java.net.URI
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalMonetizationOrder
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TariffCheckout

/**
 * Finds an open dialog whose stored owner is this same controller instance (identity, not equals)
 * and reuses it instead of opening a second window.
 */
internal fun showTariffsDialog(parent: Component, controller: DesktopController, business: Boolean = false) {
    val existing = Window.getWindows().filterIsInstance<JDialog>()
        .firstOrNull { it.isDisplayable && it.rootPane.getClientProperty(TARIFF_WINDOW_OWNER) === controller }
    if (existing != null) {
        existing.toFront()
        existing.requestFocus()
        (existing.rootPane.getClientProperty(TARIFF_WINDOW_PANEL) as? TariffPanel)?.returnedToApp()
        return
    }
    val checkout = controller.tariffCheckout()
    // A null checkout means there is no connection to load tariffs from, so only an information
    // message is shown.
    if (checkout == null) {
        UiDialogs.showMessageDialog(
            parent,
            "Подключитесь к ПалКонт, чтобы загрузить действующие тарифы.",
            "Тарифы ПалКонт",
            JOptionPane.INFORMATION_MESSAGE,
        )
        return
    }
    showTariffCheckoutWindow(
        parent = parent,
        checkout = checkout,
        business = business,
        ownerKey = controller,
        openTrends = { showTrendWallet(parent, controller) },
        observeAccount = { close -> controller.addListener { if (!checkout.isActive) close() } },
    )
}

/**
 * The default openBank opens the link in the system browser. It returns false when browsing is
 * unsupported or when anything throws, such as a malformed URI.
 */
internal fun showTariffCheckoutWindow(
    parent: Component,
    checkout: TariffCheckout,
    business: Boolean = false,
    ownerKey: Any? = null,
    trendQuantity: Int? = null,
    openTrends: (() -> Unit)? = null,
    observeAccount: ((() -> Unit) -> AutoCloseable?)? = null,
    onClosed: (() -> Unit)? = null,
    openBank: (String) -> Boolean = { value ->
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(value))
                true
            } else {
                false
            }
        }.getOrDefault(false)
    },
) {
    // Without an ownerKey there is no reuse check, so each call opens a new window.
    if (ownerKey != null) {
        val existing = Window.getWindows().filterIsInstance<JDialog>()
            .firstOrNull { it.isDisplayable && it.rootPane.getClientProperty(TARIFF_WINDOW_OWNER) === ownerKey }
        if (existing != null) {
            // The freshly supplied checkout is closed because the already open window keeps its
            // own.
            checkout.close()
            existing.toFront()
            existing.requestFocus()
            (existing.rootPane.getClientProperty(TARIFF_WINDOW_PANEL) as? TariffPanel)?.returnedToApp()
            return
        }
    }
    // The wide 1040 layout is only for a signed-in user viewing tariffs. A guest or a trend
    // purchase gets 700, so a guest window is 700 by 680 with a 540 by 480 minimum.
    val width = if (!checkout.isGuest && trendQuantity == null) 1040 else 700
    val shell = secondaryDialog(
        parent = parent,
        title = if (trendQuantity != null) "Купить тренды" else "Тарифы ПалКонт",
        width = width,
        height = if (checkout.isGuest) 680 else 750,
        modal = false,
        center = true,
    )
    shell.dialog.minimumSize = Dimension(if (checkout.isGuest) 540 else 620, 480)
    // Closing from the panel walks the owner chain from the parent's window up to the first
    // DrabeNorFrame and moves focus to its sign-in.
    val panel = TariffPanel(
        checkout = checkout,
        business = business,
        onClose = {
            shell.dispose()
            val owner = parent as? Window ?: SwingUtilities.getWindowAncestor(parent)
            generateSequence(owner) { it.owner }.filterIsInstance<DrabeNorFrame>().firstOrNull()?.focusSignIn()
        },
        openBank = openBank,
        initialTrendQuantity = trendQuantity,
    )
    shell.dialog.rootPane.putClientProperty(TARIFF_WINDOW_OWNER, ownerKey)
    shell.dialog.rootPane.putClientProperty(TARIFF_WINDOW_PANEL, panel)
    shell.content.add(panel)
    // The Trends shortcut appears only in the signed-in tariff view and only when a callback was
    // given.
    if (trendQuantity == null && !checkout.isGuest && openTrends != null) {
        shell.content.add(
            flatButton("Тренды", trendsIcon(24), openTrends),
            BorderLayout.NORTH,
        )
    }
    val accountSubscription = observeAccount?.invoke { shell.dispose() }
    shell.dialog.addWindowListener(
        object : WindowAdapter() {
            override fun windowActivated(event: WindowEvent) {
                panel.returnedToApp()
            }

            // Clearing both properties keeps a closed dialog from being matched again. The
            // subscription and the hook run after the panel is closed.
            override fun windowClosed(event: WindowEvent) {
                shell.dialog.rootPane.putClientProperty(TARIFF_WINDOW_OWNER, null)
                shell.dialog.rootPane.putClientProperty(TARIFF_WINDOW_PANEL, null)
                panel.close()
                accountSubscription?.close()
                onClosed?.invoke()
            }
        },
    )
    // Escape disposes the dialog, which still runs the windowClosed cleanup above.
    shell.dialog.rootPane.bind("ESCAPE") { shell.dispose() }
    shell.openAfterShown(panel::start)
}

/**
 * Payment review and payment phase are checked before the order status. An order with status paid
 * but phase manual_review therefore shows the review text. Statuses not listed fall to a generic
 * "being clarified" message.
 */
fun tariffOrderStatus(order: PalMonetizationOrder): String =
    if (order.paymentReviewRequired || order.payment.phase == "manual_review") {
        "Платёж проверяется. Повторная оплата не требуется."
    } else if (order.payment.phase == "test_paid") {
        "Тест пройден — платный доступ не включён"
    } else if (order.payment.phase in setOf("initializing", "uncertain")) {
        "Уточняем состояние платежа в банке"
    } else {
        when (order.status) {
            "pending" -> "Ожидает оплаты"
            "paid" -> "Оплата получена"
            "activated" -> if (order.planCode == "trend_credits") "Тренды зачислены" else "Тариф активирован"
            "failed" -> "Оплата не прошла"
            "awaiting_payment" -> "Ожидает оплаты"
            "validated" -> "Платёж проверен, включаем тариф"
            "cancelled" -> "Заказ отменён"
            "expired" -> "Срок оплаты истёк"
            "refunded" -> "Средства возвращены"
            else -> "Состояние заказа уточняется"
        }
    }

/**
 * The input is in kopecks. 150000 becomes 1500.00 and prints without fractions as "1 500 ₽", with
 * Russian digit grouping. 12345 prints as "123,45 ₽". A negative amount like -150 has remainder
 * -50, so it keeps two digits.
 */
internal fun tariffAmount(minor: Long): String =
    "${NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
        minimumFractionDigits = if (minor % 100 == 0L) 0 else 2
        maximumFractionDigits = 2
    }.format(BigDecimal.valueOf(minor, 2))} ₽"

/**
 * Expects an ISO-8601 instant and formats it in the system time zone with the app locale. If
 * parsing fails, the first ten characters of the input are returned unchanged.
 */
internal fun tariffDate(value: String): String =
    runCatching { DateTimeFormatter.ofPattern("d MMMM yyyy", DesktopI18n.locale).withZone(ZoneId.systemDefault()).format(Instant.parse(value)) }
        .getOrElse { value.take(10) }

internal fun column(): ScrollableColumn = ScrollableColumn()

/**
 * Transparent and borderless, with horizontal scrolling disabled so content must fit the viewport
 * width. Each wheel step moves 22 pixels.
 */
internal fun scroll(value: JComponent): JScrollPane =
    JScrollPane(value).apply {
        isOpaque = false
        viewport.isOpaque = false
        border = null
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBar.unitIncrement = 22
    }

internal fun tariffText(value: String, rows: Int, color: Color = PalColors.MUTED): JTextArea =
    wrapText(value, 14, color, rows).apply {
        // Width is unbounded but height is capped at 22 pixels per requested row, so layouts that
        // honour maximum size do not stretch the text vertically.
        maximumSize = Dimension(Int.MAX_VALUE, rows * 22)
    }

/**
 * Client property keys. The owner value is compared by reference when looking for an open window.
 */
private const val TARIFF_WINDOW_OWNER = "drabenor.tariff.controller"
private const val TARIFF_WINDOW_PANEL = "drabenor.tariff.panel"
