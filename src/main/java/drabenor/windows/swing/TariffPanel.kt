/*
 * Drives a tariff purchase form on the Swing thread against a TariffCheckout that holds catalogue,
 * order and payment state. start loads the data. prepareOrder, refreshOrder and startPayment each
 * go through perform, which allows one action at a time by setting busy, and runAction later
 * clears busy and recomputes the buttons. renderCatalog builds the plan choices, selection reads
 * them back as a TariffSelection, renderOrder shows the order and its payment inputs, and
 * updateActions decides which buttons are on after every change. close cancels running work and
 * the checkout, and later calls return early.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.util.concurrent.CancellationException
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PalBusinessTariffOption
import drabenor.windows.model.PalMonetizationCatalog
import drabenor.windows.model.tariffPaymentActionTitle
import drabenor.windows.model.tariffPaymentMethodTitle
import drabenor.windows.model.tariffPaymentPlanTitle
import drabenor.windows.state.TariffCheckout
import drabenor.windows.state.TariffSelection
import drabenor.windows.state.desktopTariffLaunchUrl

/**
 * The tariff window's body: the catalogue, the chosen plan (or Business parameters, or a trend
 * quantity), the receipt e-mail and consents, the order and its payment.
 *
 * The order's state is only ever read from the server through [checkout]; the panel opens the
 * payment provider's page and shows what the server reports, it never marks anything paid.
 */
internal class TariffPanel(
    val checkout: TariffCheckout,
    private val business: Boolean,
    private val onClose: () -> Unit,
    private val openBank: (String) -> Boolean,
    initialTrendQuantity: Int?,
) : JPanel(BorderLayout()) {
    /**
     * Dispatchers.Swing runs launched actions on the event thread, so they may touch components;
     * SupervisorJob keeps one failed action from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    /**
     * A trend quantity given at construction turns the form into a quantity purchase instead of a
     * plan list for its whole lifetime.
     */
    private val trendMode = initialTrendQuantity != null

    /** Set once by [close]; a closed form is never touched again. */
    var closed = false
        /**
         * Only close sets it; runAction reads it to leave a closed form untouched, and
         * updateActions keeps every button off once it is set.
         */
        private set

    /** True while one checkout action runs; every action button is off meanwhile. */
    var busy = false

    /**
     * Progress, result and error text for all actions; runAction clears it only while it still
     * holds the action's own progress message.
     */
    val status: JLabel = label(" ", 12, PalColors.MUTED)

    private val body = column()
    private val plans = column()
    private val orderBox = column()
    private val planGroup = ButtonGroup()
    /**
     * Insertion-ordered, so "first plan" in renderCatalog and selection means the first plan
     * added.
     */
    private val planButtons = linkedMapOf<String, JRadioButton>()
    private val staff = businessChoice()
    private val catalogItems = businessChoice()
    private val storage = businessChoice()
    /**
     * Quantity from 1 to 10,000,000 in steps of 10, starting at the given quantity or at 100.
     */
    private val trendQuantity = JSpinner(SpinnerNumberModel(initialTrendQuantity ?: 100, 1, 10_000_000, 10)).apply {
        maximumSize = Dimension(220, 40)
    }
    private val email = TariffEmailField().apply {
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        putClientProperty("JTextField.placeholderText", "name@example.ru")
    }
    /**
     * Items are raw method codes from the order's payment; localizeChoices shows each through
     * tariffPaymentMethodTitle, and startPayment sends the selected code.
     */
    private val method = JComboBox<String>().localizeChoices { value, _ -> tariffPaymentMethodTitle(value) }.apply {
        maximumSize = Dimension(260, 40)
    }
    private val offer = JCheckBox("Принимаю условия оферты").apply { isOpaque = false }
    private val receipt = JCheckBox("Согласен(на) на отправку кассового чека").apply { isOpaque = false }
    /**
     * updateActions replaces this text according to the chosen plan and the account tier.
     */
    private val order = primaryButton("Оформить") { prepareOrder() }
    private val pay = primaryButton("Перейти к оплате") { startPayment() }
    private val refresh = outlinedButton("Обновить") { refreshOrder() }
    /**
     * For guests this is the only action, and it just closes the window through onClose.
     */
    private val signIn = primaryButton("Войти в ПалКонт") { onClose() }

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(16, 22, 16, 22)
        body.add(plans)
        body.add(vGap(14))
        body.add(label("Заказ", 16, PalColors.DEEP_BLUE, true))
        body.add(vGap(6))
        body.add(orderBox)
        add(scroll(body), BorderLayout.CENTER)
        add(JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(status, BorderLayout.NORTH)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                // Guests get no refresh, order or pay buttons at all.
                if (checkout.isGuest) {
                    add(signIn)
                } else {
                    add(refresh)
                    add(order)
                    add(pay)
                }
            }, BorderLayout.CENTER)
        }, BorderLayout.SOUTH)
        // Both consents gate the pay button, so ticking either one recomputes it.
        listOf(offer, receipt).forEach { it.addActionListener { updateActions() } }
        // Rendered before any load, so the order area shows its no-order text until start
        // finishes.
        renderOrder()
        updateActions()
    }

    /** Loads the catalogue and, for a signed-in account, its latest order. */
    fun start() {
        perform("Загружаю тарифы…") {
            // load runs inside the action, so a failure ends up in runAction's error status and
            // the panel keeps its previous contents.
            checkout.load()
            renderCatalog()
            renderOrder()
        }
    }

    /**
     * The window came to the front again, usually after the bank's page: a payment that may have
     * moved on is asked for its state once more.
     */
    fun returnedToApp() {
        // Nothing happens while closed, busy, for guests or with no order, and only an unfinished
        // payment triggers a refresh, so coming back to the window does not always send a request.
        if (closed || busy || checkout.isGuest || checkout.order == null) return
        if (checkout.hasUnfinishedPayment) refreshOrder()
    }

    fun close() {
        // Repeated calls do nothing; cancelling the scope interrupts a running action, whose
        // finally block then sees closed and leaves the buttons alone.
        if (closed) return
        closed = true
        scope.cancel()
        checkout.close()
    }

    fun setStatus(text: String, error: Boolean = false) {
        // A blank text becomes one space so the label keeps its height.
        status.text = text.ifBlank { " " }
        status.foreground = if (error) PalColors.DANGER else PalColors.MUTED
    }

    private fun renderCatalog() {
        plans.removeAll()
        planButtons.clear()
        // Without a catalogue the plan area stays empty and no plan buttons exist, so selection
        // returns null outside trend mode.
        val catalog = checkout.catalog ?: return
        if (!catalog.paymentProviderConfigured) {
            plans.add(tariffText("Оплата временно недоступна. Тарифы показаны для ознакомления.", 2, PalColors.DANGER))
            plans.add(vGap(8))
        }
        if (trendMode) {
            plans.add(label("Тренды", 18, PalColors.INK, true))
            plans.add(vGap(6))
            plans.add(tariffText("Тренды доступны в тарифах Premium и Business. Укажите, сколько купить.", 2))
            plans.add(vGap(6))
            plans.add(trendQuantity)
        } else {
            plans.add(label("Тарифы", 18, PalColors.INK, true))
            plans.add(vGap(8))
            // Business plans are skipped here; the business tariff gets its single
            // "business_monthly" button, with the parameter rows below it.
            catalog.plans.filter { it.tier != "business" && it.code != "business_monthly" }.forEach { plan ->
                val price = if (plan.discountPercent > 0) {
                    "${tariffAmount(plan.amountMinor)} вместо ${tariffAmount(plan.originalAmountMinor)}"
                } else {
                    tariffAmount(plan.amountMinor)
                }
                // A plan can be chosen only when it is available and its payment provider is
                // configured.
                addPlan(plan.code, "${plan.title} · $price", plan.promotionMessage, plan.available && plan.providerConfigured)
            }
            // The business button is passed as enabled, and addPlan still turns it off for guests.
            catalog.businessTariff?.let { tariff ->
                addPlan(
                    "business_monthly",
                    "${tariff.name} · от ${tariffAmount(tariff.discountedBasePriceMinor)} в месяц",
                    tariff.promotionMessage,
                    true,
                )
                plans.add(businessRows(catalog))
            }
            // A business window prefers the business plan and other windows the first plan added;
            // when that key has no button, the first enabled button is selected, and with none
            // nothing is.
            val preferred = if (business) "business_monthly" else planButtons.keys.firstOrNull()
            (planButtons[preferred] ?: planButtons.values.firstOrNull { it.isEnabled })?.isSelected = true
        }
        if (checkout.isGuest) {
            plans.add(vGap(10))
            plans.add(tariffText("Войдите в ПалКонт, чтобы оформить тариф для своего аккаунта.", 2, PalColors.INK))
        }
        plans.revalidate()
        plans.repaint()
    }

    private fun addPlan(code: String, title: String, note: String, enabled: Boolean) {
        val button = JRadioButton(title).apply {
            isOpaque = false
            font = palFont(14, true)
            // Guests see the plans but cannot choose one.
            isEnabled = enabled && !checkout.isGuest
            addActionListener { updateActions() }
        }
        // The group keeps the radio buttons mutually exclusive.
        planGroup.add(button)
        planButtons[code] = button
        plans.add(button)
        if (note.isNotBlank()) plans.add(tariffText(note, 2))
        plans.add(vGap(6))
    }

    private fun businessRows(catalog: PalMonetizationCatalog): JPanel = column().apply {
        // Without a business tariff the rows column stays empty.
        val tariff = catalog.businessTariff ?: return@apply
        border = BorderFactory.createEmptyBorder(0, 26, 8, 0)
        fill(staff, tariff.staffOptions)
        fill(catalogItems, tariff.catalogOptions)
        fill(storage, tariff.storageOptions)
        add(formField("Сотрудники (включено ${tariff.includedStaffSeats})", staff))
        add(vGap(6))
        add(formField("Товары в каталоге (включено ${tariff.includedCatalogItems})", catalogItems))
        add(vGap(6))
        add(formField("Хранилище (включено ${tariff.includedStorageGb} ГБ)", storage))
    }

    private fun fill(choice: JComboBox<PalBusinessTariffOption>, options: List<PalBusinessTariffOption>) {
        choice.removeAllItems()
        options.forEach(choice::addItem)
        // An empty option list means the included amount is the only choice.
        choice.isVisible = options.isNotEmpty()
        // The option marked included is preselected; without one, the combo box keeps its default
        // selection after the items are added.
        options.firstOrNull { it.included }?.let { choice.selectedItem = it }
    }

    /** The chosen plan with its parameters, or null while nothing is chosen. */
    private fun selection(): TariffSelection? {
        // Trend mode ignores the plan buttons; the spinner value is read as a Number and truncated
        // to Int.
        if (trendMode) return TariffSelection("trend_credits", trendQuantity = (trendQuantity.value as Number).toInt())
        val code = planButtons.entries.firstOrNull { it.value.isSelected }?.key ?: return null
        if (code != "business_monthly") return TariffSelection(code)
        // A business selection needs the catalogue's business tariff, and without it nothing is
        // chosen.
        val tariff = checkout.catalog?.businessTariff ?: return null
        // A missing choice falls back to the included amount; for example, an empty staff list
        // yields includedStaffSeats.
        val seats = (staff.selectedItem as? PalBusinessTariffOption)?.value?.toInt() ?: tariff.includedStaffSeats
        val items = (catalogItems.selectedItem as? PalBusinessTariffOption)?.value?.toInt() ?: tariff.includedCatalogItems
        // storageGb is used when the option has it; otherwise value is divided by 1073741824
        // (1024³), so 5368709120 becomes 5, truncated toward zero.
        val gigabytes = (storage.selectedItem as? PalBusinessTariffOption)?.let { it.storageGb ?: (it.value / 1073741824L).toInt() }
            ?: tariff.includedStorageGb
        return TariffSelection(code, staffSeats = seats, catalogItems = items, storageGb = gigabytes)
    }

    /**
     * Rebuilds the order area from checkout.order; it also runs after each action and after a
     * failure, so the view follows the checkout's state.
     */
    fun renderOrder() {
        orderBox.removeAll()
        val current = checkout.order
        if (current == null) {
            orderBox.add(tariffText(if (checkout.isGuest) "Заказ оформляется после входа." else "Заказ ещё не оформлен.", 1))
        } else {
            val payment = current.payment
            orderBox.add(label(tariffPaymentPlanTitle(current.planCode), 15, PalColors.INK, true))
            orderBox.add(vGap(4))
            orderBox.add(label("К оплате: ${tariffAmount(current.amountMinor)}", 14, PalColors.INK))
            orderBox.add(vGap(4))
            orderBox.add(label(tariffOrderStatus(current), 13, PalColors.DEEP_BLUE, true))
            if (current.status == "activated" && current.accessEndsAt.isNotBlank()) {
                orderBox.add(vGap(4))
                orderBox.add(label("Доступ до ${tariffDate(current.accessEndsAt)}", 12, PalColors.MUTED))
            }
            if (current.notice.isNotBlank()) {
                orderBox.add(vGap(4))
                orderBox.add(tariffText(current.notice, 3))
            }
            if (payment.isTest) {
                orderBox.add(vGap(4))
                orderBox.add(tariffText("Тестовая оплата: платный доступ по ней не включается.", 2, PalColors.DANGER))
            }
            // Payment inputs appear only while the order still waits for payment.
            if (current.status in setOf("pending", "awaiting_payment")) {
                val methods = payment.methods
                // The method list is replaced only when it differs from the combo box's items, so
                // a user's choice survives refreshes that return the same list; on replacement,
                // the order's own method is preselected when it is listed.
                if ((0 until method.itemCount).map(method::getItemAt) != methods) {
                    method.removeAllItems()
                    methods.forEach(method::addItem)
                    if (payment.method in methods) method.selectedItem = payment.method
                }
                orderBox.add(vGap(10))
                if (payment.receiptRequired) orderBox.add(formField("Почта для кассового чека", email))
                orderBox.add(vGap(6))
                orderBox.add(formField("Способ оплаты", method))
                // A test payment needs no consents, and updateActions also lets it pay without
                // them.
                if (!payment.isTest) {
                    orderBox.add(vGap(6))
                    // When the order provides an offer address, it is shown inside the checkbox
                    // text.
                    offer.text = if (payment.offerUrl.isBlank()) "Принимаю условия оферты" else "Принимаю условия оферты (${payment.offerUrl})"
                    orderBox.add(offer)
                    if (payment.receiptConsentText.isNotBlank()) receipt.text = payment.receiptConsentText
                    orderBox.add(receipt)
                }
                if (payment.merchantName.isNotBlank()) {
                    orderBox.add(vGap(4))
                    orderBox.add(label("Продавец: ${payment.merchantName}, ИНН ${payment.merchantInn}", 11, PalColors.MUTED))
                }
            }
        }
        orderBox.revalidate()
        orderBox.repaint()
    }

    fun updateActions() {
        val current = checkout.order
        val chosen = selection()
        // The title depends on the chosen plan code and the account tier, and each falls back to
        // an empty string.
        order.text = tariffPaymentActionTitle(chosen?.planCode.orEmpty(), checkout.user?.accountTier.orEmpty())
        // Ordering needs a signed-in account, a chosen plan, a configured provider, no unfinished
        // payment and a selection that is not already prepared, so the same order is not prepared
        // twice.
        order.isEnabled = !busy && !closed && !checkout.isGuest && chosen != null &&
            checkout.catalog?.paymentProviderConfigured == true && !checkout.hasUnfinishedPayment &&
            !checkout.isPrepared(chosen)
        // Paying needs an order waiting for payment and not under review, with an available
        // payment in phase not_started, failed or ready. Nothing may force a refresh first, and
        // both consents are required unless the payment is a test.
        pay.isEnabled = !busy && !closed && current != null && !checkout.mustRefreshPayment &&
            current.status in setOf("pending", "awaiting_payment") && !current.paymentReviewRequired &&
            current.payment.available && current.payment.phase in setOf("not_started", "failed", "ready") &&
            (current.payment.isTest || (offer.isSelected && receipt.isSelected))
        refresh.isEnabled = !busy && !closed && current != null
        signIn.isEnabled = !closed
    }

    private fun prepareOrder() {
        // Without a selection the click does nothing.
        val chosen = selection() ?: return
        perform("Оформляю заказ…") {
            checkout.prepare(chosen)
            renderOrder()
        }
    }

    private fun refreshOrder() {
        perform("Проверяю состояние заказа…") {
            checkout.refresh()
            renderOrder()
        }
    }

    private fun startPayment() {
        // Without a selected method string no payment starts.
        val chosenMethod = method.selectedItem as? String ?: return
        perform("Готовлю оплату…") {
            checkout.startPayment(email.text, chosenMethod, offer.isSelected, receipt.isSelected)
            renderOrder()
            // If the checkout has no order after the call, the action ends without a status of its
            // own, and runAction then clears the progress message.
            val payment = checkout.order?.payment ?: return@perform
            // The provider's page is opened only for a payment the server reports as ready; the
            // order becomes paid only when the server says so after the bank confirms.
            val url = desktopTariffLaunchUrl(payment)
            // Each branch writes a new status, so runAction sees that it differs from the progress
            // message and keeps it.
            if (url == null) {
                setStatus("Страница оплаты ещё не готова. Нажмите «Обновить».", true)
            } else if (!openBank(url)) {
                setStatus("Не удалось открыть страницу оплаты. Адрес: $url", true)
            } else {
                setStatus("Оплата открыта в браузере. Вернитесь сюда после оплаты.")
            }
        }
    }

    /** Starts one checkout action with its progress message; see [runAction]. */
    private fun perform(message: String, action: suspend () -> Unit) {
        // A second click while an action runs, or any click after close, is ignored.
        if (closed || busy) return
        busy = true
        setStatus(message)
        // The buttons go off before the coroutine starts, because busy is already true.
        updateActions()
        scope.launch { runAction(action, message) }
    }

    /** Возвращает тарифную форму в согласованное состояние после любого действия. */
    private suspend fun runAction(
        action: suspend () -> Unit,
        message: String,
    ) {
        try {
            action()
            // The status is cleared only if nothing replaced the progress message during the action.
            if (status.text == message) setStatus("")
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops without showing a failure message.
            throw error
        } catch (error: Exception) {
            // When the checkout says the payment must be refreshed, the message asks for a refresh
            // rather than a retry; otherwise an IllegalArgumentException's message is shown, and
            // any other failure gets a connection message.
            setStatus(
                if (checkout.mustRefreshPayment) {
                    "Ответ не получен. Нажмите «Обновить», чтобы проверить этот же заказ."
                } else {
                    // The checkout's own check of what was entered (e-mail, consents) names what to correct.
                    (error as? IllegalArgumentException)?.message
                        ?: "Не удалось выполнить действие. Проверьте подключение и повторите."
                },
                true,
            )
            // Re-rendered because the action may have stopped after it had already changed the
            // checkout's order.
            renderOrder()
        } finally {
            // A closed form is left untouched.
            if (!closed) {
                // busy is cleared only here, so every perform call ends with the buttons
                // recomputed.
                busy = false
                updateActions()
            }
        }
    }

    private fun businessChoice(): JComboBox<PalBusinessTariffOption> = JComboBox<PalBusinessTariffOption>().apply {
        // The renderer decides how each option appears in the three business combo boxes.
        renderer = TariffOptionCellRenderer()
        maximumSize = Dimension(320, 40)
        // A changed business parameter changes the selection, so the order button is recomputed.
        addActionListener { updateActions() }
    }
}
