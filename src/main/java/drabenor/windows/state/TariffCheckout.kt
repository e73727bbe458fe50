/*
 * Runs a tariff purchase for one account: it loads the catalog, prepares an order, starts payment
 * and refreshes payment state, and checks every server reply against the account and the earlier
 * order. Each public action goes through exclusively. That helper rejects a call that overlaps
 * another instead of queueing it, and aborts with a CancellationException once the checkout is
 * closed or its account stops being current. Data moves from load (catalog, user, latest order)
 * into prepare (createOrder with a reusable attempt id), then into startPayment, while refresh and
 * refreshAccountIfNeeded re-read the order and user. A guest instance has only a catalog
 * transport, so it can load tariffs but cannot buy.
 */
package drabenor.windows.state

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex

import drabenor.windows.model.PalMonetizationCatalog
import drabenor.windows.model.PalMonetizationOrder
import drabenor.windows.model.PalUser
import drabenor.windows.model.TARIFF_PAYMENT_METHODS
import drabenor.windows.model.tariffCheckoutConsentsReady
import drabenor.windows.model.tariffOrderNeedsAccountRefresh
import drabenor.windows.model.PalBusinessTariff
import drabenor.windows.model.PalTariffPayment
import drabenor.windows.model.safeTariffLaunchUrl

/**
 * A null payment transport marks a guest checkout. Every purchasing method then fails in
 * requireAccount.
 */
internal class TariffCheckout private constructor(
    private val catalogTransport: TariffCatalogTransport,
    private val paymentTransport: TariffTransport?,
    initialUser: PalUser?,
    private val isCurrentAccount: () -> Boolean,
    private val applyUser: (PalUser) -> Unit,
) : AutoCloseable {
    /**
     * The one transport serves both catalog and payment calls, and the non-null user gives the
     * checkout a fixed account id.
     */
    constructor(
        transport: TariffTransport,
        initialUser: PalUser,
        isCurrentAccount: () -> Boolean,
        applyUser: (PalUser) -> Unit,
    ) : this(transport, transport, initialUser, isCurrentAccount, applyUser)

    /**
     * Fixed at creation: acceptUser rejects any user with a different id, so another account needs
     * a new instance.
     */
    private val accountId = initialUser?.id
    /**
     * Used only through tryLock, so a second concurrent action fails at once instead of waiting.
     */
    private val operation = Mutex()
    private var closed = false
    private var attemptedSelection: TariffSelection? = null
    /**
     * Reused while the same selection is retried, so a repeated createOrder after a failed call
     * sends the same id. It is cleared once the order leaves pending or awaiting_payment.
     */
    private var attemptId: String? = null
    private var preparedSelection: TariffSelection? = null
    var user: PalUser? = initialUser
        private set
    var catalog: PalMonetizationCatalog? = null
        private set
    var order: PalMonetizationOrder? = null
        private set
    /**
     * Set when the payment phase is initializing or uncertain, or when startPayment fails. It
     * blocks startPayment and counts as an unfinished payment until a refresh returns another
     * phase.
     */
    var mustRefreshPayment = false
        private set

    val isGuest: Boolean get() = accountId == null
    val isActive: Boolean get() = !closed && isCurrentAccount()

    /**
     * True only when this exact selection produced the current order and its payment has not
     * started. prepare then returns without a new request.
     */
    fun isPrepared(selection: TariffSelection?): Boolean =
        selection != null
            && preparedSelection == selection
            && order?.status in setOf("pending", "awaiting_payment")
            && order?.payment?.phase == "not_started"

    /**
     * && binds tighter than ||, so the phase test applies only to pending or awaiting_payment
     * orders, while paid or validated orders count whatever their phase. Example: awaiting_payment
     * with phase ready gives true; with phase failed it gives false unless review is required.
     */
    val hasUnfinishedPayment: Boolean
        get() = order?.let { current ->
            current.paymentReviewRequired
                || current.status in setOf("paid", "validated")
                || current.status in setOf("pending", "awaiting_payment")
                && current.payment.phase in setOf("initializing", "ready", "uncertain", "manual_review")
        } == true || mustRefreshPayment

    /**
     * Each suspension is followed by checkActive, and state is assigned only after every request
     * succeeds, so a failure keeps the previous catalog, user and order.
     */
    suspend fun load() = exclusively {
        val loadedCatalog = catalogTransport.catalog()
        checkActive()
        val transport = paymentTransport
        if (transport == null) {
            catalog = loadedCatalog
            return@exclusively
        }
        val loadedUser = transport.user()
        checkActive()
        val loadedOrder = transport.latestOrder()
        checkActive()
        // With no previous order, only the format of the id, amount and currency is checked.
        loadedOrder?.let(::validateOrder)
        acceptUser(loadedUser)
        catalog = loadedCatalog
        order = loadedOrder
        mustRefreshPayment = loadedOrder?.payment?.phase in setOf("initializing", "uncertain")
    }

    suspend fun prepare(selection: TariffSelection) = exclusively {
        val transport = requireAccount()
        // A new order cannot be created while an earlier payment may still be in flight.
        if (hasUnfinishedPayment) error("Сначала проверьте состояние предыдущей оплаты")
        require(selection.planCode in setOf("premium_monthly", "premium_quarterly", "premium_yearly", "business_monthly", "trend_credits"))
        val currentCatalog = catalog ?: throw IllegalArgumentException("Сначала загрузите тарифы")
        if (!currentCatalog.paymentProviderConfigured) error("Оплата временно недоступна")
        if (selection.planCode == "trend_credits") {
            require(selection.trendQuantity in 1..10_000_000) { "Укажите количество трендов" }
            // Trend credits are sold only on top of a premium or business tier.
            check(user?.accountTier in setOf("premium", "business")) { "Покупка трендов доступна в тарифах Premium и Business" }
        } else if (selection.planCode == "business_monthly") {
            validateBusinessSelection(selection, currentCatalog.businessTariff)
        } else {
            require(currentCatalog.plans.any {
                it.code == selection.planCode && it.available && it.providerConfigured
            }) { "Этот тариф сейчас недоступен" }
        }
        // Captured before createOrder so refreshAccountIfNeeded can compare the new order with the
        // old one.
        val previous = order
        if (isPrepared(selection)) return@exclusively
        if (attemptedSelection != selection || attemptId == null) {
            attemptedSelection = selection
            attemptId = "tariff-order:${UUID.randomUUID()}"
        }
        val prepared = transport.createOrder(selection, requireNotNull(attemptId))
        checkActive()
        validateOrder(prepared)
        // The format check does not compare plans, so the returned plan is matched against the
        // selection here.
        require(prepared.planCode == selection.planCode) { "Сервер вернул другой тариф" }
        order = prepared
        preparedSelection = selection
        mustRefreshPayment = prepared.payment.phase in setOf("initializing", "uncertain")
        // A finished order releases the attempt id, so the next prepare sends a fresh one.
        if (prepared.status !in setOf("pending", "awaiting_payment")) {
            attemptedSelection = null
            attemptId = null
        }
        refreshAccountIfNeeded(prepared, previous)
    }

    suspend fun refresh() = exclusively {
        val transport = requireAccount()
        // Without an order there is nothing to refresh, so the call returns quietly.
        val current = order ?: return@exclusively
        val refreshed = transport.order(current.id)
        checkActive()
        // Passing the current order makes validateOrder reject any change of id, plan, amount or
        // currency.
        validateOrder(refreshed, current)
        order = refreshed
        mustRefreshPayment = refreshed.payment.phase in setOf("initializing", "uncertain")
        if (refreshed.status !in setOf("pending", "awaiting_payment")) {
            attemptedSelection = null
            attemptId = null
        }
        refreshAccountIfNeeded(refreshed, current)
    }

    suspend fun startPayment(email: String, method: String, offerAccepted: Boolean, receiptAccepted: Boolean) = exclusively {
        val transport = requireAccount()
        val current = order ?: throw IllegalArgumentException("Сначала выберите тариф")
        check(!mustRefreshPayment) { "Сначала проверьте состояние этой оплаты" }
        check(current.status in setOf("pending", "awaiting_payment") && !current.paymentReviewRequired) {
            "Этот заказ больше не ожидает оплаты"
        }
        val payment = current.payment
        // A payment already in phase ready needs no server call. Phase failed falls through and
        // may be retried.
        if (payment.phase == "ready") return@exclusively
        if (!payment.available || payment.phase !in setOf("not_started", "failed")) error("Оплата ещё не готова")
        if (!payment.methods.contains(method) || method !in TARIFF_PAYMENT_METHODS) {
            throw IllegalArgumentException("Выберите доступный способ оплаты")
        }
        require(!payment.receiptRequired || validTariffReceiptEmail(email)) { "Проверьте почту для чека" }
        require(tariffCheckoutConsentsReady(payment, offerAccepted, receiptAccepted)) { "Подтвердите условия оплаты" }
        try {
            val prepared = transport.startPayment(
                current.id,
                email.trim(),
                payment.offerVersion,
                method,
                if (!payment.isTest && receiptAccepted) payment.receiptConsentVersion else "",
            )
            checkActive()
            validateOrder(prepared, current)
            order = prepared
            mustRefreshPayment = prepared.payment.phase in setOf("initializing", "uncertain")
            refreshAccountIfNeeded(prepared, current)
        } catch (error: CancellationException) {
            mustRefreshPayment = true
            throw error
        } catch (_: Exception) {
            mustRefreshPayment = true
            error("Ответ банка ещё не получен. Проверьте состояние этого заказа перед повторной оплатой.")
        }
    }

    /**
     * Reloads the user when the shared helper reports a tier change, or when an activated order's
     * access end differs from the user's tier expiry.
     */
    private suspend fun refreshAccountIfNeeded(value: PalMonetizationOrder, previous: PalMonetizationOrder?) {
        val transport = requireAccount()
        // Never null here: account checkouts start with a user, and acceptUser only stores
        // non-null users.
        val current = requireNotNull(user)
        if (tariffOrderNeedsAccountRefresh(value, previous, current.accountTier)
            || value.status == "activated" && current.accountTierExpiresAt != value.accessEndsAt
        ) {
            val refreshedUser = transport.user()
            checkActive()
            acceptUser(refreshedUser)
        }
    }

    private fun acceptUser(value: PalUser) {
        checkActive()
        // The user is stored and passed to applyUser only after its id matches the checkout's
        // account.
        if (value.id != accountId) throw IllegalArgumentException("Не удалось подтвердить текущий аккаунт")
        user = value
        applyUser(value)
    }

    private fun requireAccount(): TariffTransport =
        paymentTransport ?: throw IllegalStateException("Войдите в ПалКонт, чтобы оформить тариф")

    private fun validateOrder(value: PalMonetizationOrder, previous: PalMonetizationOrder? = null) {
        require(
            runCatching { UUID.fromString(value.id).toString() == value.id }.getOrDefault(false)
                && value.amountMinor >= 0
                && value.currency == "RUB"
        ) { "Некорректный ответ о заказе" }
        if (previous != null) {
            require(
                value.id == previous.id
                    && value.planCode == previous.planCode
                    && value.amountMinor == previous.amountMinor
                    && value.currency == previous.currency
            ) { "Условия заказа изменились. Обновите тариф перед оплатой" }
        }
    }

    private fun checkActive() {
        // Throwing CancellationException makes an account switch behave like a cancelled coroutine
        // for callers.
        if (!isActive) throw CancellationException("Checkout account changed")
    }

    // Runs one operation at a time, and only while the checkout still belongs to the current account.
    private suspend fun <T> exclusively(block: suspend () -> T): T {
        checkActive()
        check(operation.tryLock()) { "Дождитесь завершения текущего действия" }
        // The finally block releases the lock even when the block fails or is cancelled.
        return try {
            checkActive()
            block()
        } finally {
            operation.unlock()
        }
    }

    override fun close() {
        // Only sets the flag. A running action stops at its next checkActive.
        closed = true
    }

    companion object {
        /**
         * A guest has no payment transport, no user and a no-op applyUser.
         */
        fun guest(transport: TariffCatalogTransport, isCurrentAccount: () -> Boolean) =
            TariffCheckout(transport, null, null, isCurrentAccount) {}
    }
}

fun validTariffReceiptEmail(value: String): Boolean =
    value.trim().let { it.length <= 64 && Regex("[^\\s@<>]+@[^\\s@<>]+\\.[^\\s@<>]+").matches(it) }

/**
 * Staff seats, catalog items and storage must each be set, and each must either match an offered
 * option or, when that option list is empty, equal the included amount.
 */
fun validateBusinessSelection(
    selection: TariffSelection,
    tariff: PalBusinessTariff?,
) {
    requireNotNull(tariff) { "Тариф Business временно недоступен" }
    // Byte values are divided as integers, so 2147483648 bytes counts as 2 GB, and a 1.5 GB value
    // rounds down to 1.
    require(
        selection.staffSeats != null &&
            (tariff.staffOptions.any { it.value == selection.staffSeats.toLong() } ||
                (tariff.staffOptions.isEmpty() && selection.staffSeats == tariff.includedStaffSeats)) &&
            selection.catalogItems != null &&
            (tariff.catalogOptions.any { it.value == selection.catalogItems.toLong() } ||
                (tariff.catalogOptions.isEmpty() && selection.catalogItems == tariff.includedCatalogItems)) &&
            selection.storageGb != null &&
            (tariff.storageOptions.any {
                // Options without an explicit size in GB carry their value in bytes.
                (it.storageGb?.toLong() ?: (it.value / 1073741824L)) ==
                    selection.storageGb.toLong()
            } ||
                (tariff.storageOptions.isEmpty() && selection.storageGb == tariff.includedStorageGb)),
    ) {
        "Выберите параметры из действующего тарифа Business"
    }
}

fun desktopTariffLaunchUrl(payment: PalTariffPayment): String? {
    return safeTariffLaunchUrl(payment)
        ?.takeIf { it.startsWith("https://") }
        ?: safeTariffLaunchUrl(payment, true)
}
