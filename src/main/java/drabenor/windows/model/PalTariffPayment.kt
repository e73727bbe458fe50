/*
 * Turns a payment JSON object into an immutable PalTariffPayment and checks every link the app
 * might open against fixed schemes, hosts, ports and path shapes. parseTariffPayment checks the
 * provider, the agreement between environment and test flag, the phase and the method. It fills
 * url and methodUrl only when the payment is available and ready, passing them through
 * safeTariffPaymentUrl and safeTariffMethodUrl, which both end in exactHttpsUrl.
 * safeTariffLaunchUrl checks the parsed state again before choosing the bank form or the method
 * link. The other helpers map plan and method codes to display titles and decide when an order
 * needs polling or an account refresh.
 */
package drabenor.windows.model

import java.net.URI
import org.json.JSONObject

/**
 * Every default describes a disabled payment that cannot launch, and parseTariffPayment returns
 * exactly these defaults for null JSON or an unrecognised provider.
 */
data class PalTariffPayment(
    val available: Boolean = false,
    val isTest: Boolean = false,
    val environment: String = "disabled",
    val phase: String = "not_started",
    val url: String = "",
    val receiptRequired: Boolean = true,
    val merchantName: String = "",
    val merchantInn: String = "",
    val offerVersion: String = "",
    val offerUrl: String = "",
    val methods: List<String> = listOf("card"),
    val method: String = "card",
    val methodPhase: String = "ready",
    val methodUrl: String = "",
    val receiptConsentVersion: String = "",
    val receiptConsentText: String = "",
) {
    // Only the phase and test flag are shown; the other fields stay out of logs.
    override fun toString(): String = "PalTariffPayment(phase=$phase, isTest=$isTest)"
}

const val TARIFF_PAYMENT_RETURN_URL = "https://billing.example/api/v1/monetization/payment-return"
/**
 * This order, not the order in the JSON, decides the order of the parsed methods list.
 */
val TARIFF_PAYMENT_METHODS = listOf("sbp", "tpay", "sberpay", "card")

/**
 * Any code not listed here, including "card", gets the card title.
 */
fun tariffPaymentMethodTitle(method: String) = when (method) {
    "sbp" -> "СБП"
    "tpay" -> "T‑Pay"
    "sberpay" -> "SberPay"
    else -> "Картой"
}

/**
 * A null value returns false. The path must match exactly, so a trailing slash fails, but
 * exactHttpsUrl does not reject a query string.
 */
fun isTariffPaymentReturnUrl(value: String?): Boolean {
    val url = exactHttpsUrl(value ?: return false, "billing.example") ?: return false
    return URI(url).rawPath == "/api/v1/monetization/payment-return"
}


/**
 * Unknown plan codes fall back to the generic title.
 */
fun tariffPaymentPlanTitle(planCode: String) = when (planCode) {
    "premium_monthly" -> "Тариф Premium на 1 месяц"
    "premium_quarterly" -> "Тариф Premium на 3 месяца"
    "premium_yearly" -> "Тариф Premium на 12 месяцев"
    "business_monthly" -> "Тариф Business на 1 месяц"
    "trend_credits" -> "Тренды"
    else -> "Тариф ПалКонт"
}

/**
 * For example, premium_yearly with tier "premium" gives "Продлить тариф Premium", while tier
 * "business" gives "Оформить тариф Premium". An unknown plan always gives "Оформить тариф
 * ПалКонт".
 */
fun tariffPaymentActionTitle(planCode: String, accountTier: String): String {
    if (planCode == "trend_credits") return "Купить тренды"
    val target = when (planCode) {
        "premium_monthly", "premium_quarterly", "premium_yearly" -> "premium"
        "business_monthly" -> "business"
        else -> null
    }
    val action = if (target != null && accountTier == target) "Продлить" else "Оформить"
    val name = when (target) {
        "premium" -> "Premium"
        "business" -> "Business"
        else -> "ПалКонт"
    }
    return "$action тариф $name"
}

/**
 * Test payments skip consent entirely. Otherwise both checkboxes and all four consent fields from
 * the server must be present.
 */
fun tariffCheckoutConsentsReady(
    payment: PalTariffPayment,
    offerAccepted: Boolean,
    receiptAccepted: Boolean
) = payment.isTest || (
    offerAccepted &&
        receiptAccepted &&
        payment.offerVersion.isNotBlank() &&
        payment.offerUrl.isNotBlank() &&
        payment.receiptConsentVersion.isNotBlank() &&
        payment.receiptConsentText.isNotBlank()
    )

fun safeTariffPaymentUrl(value: String, environment: String): String? {
    // The environment picks the allowed host set, and an unknown environment returns null before
    // any parsing.
    val hosts = when (environment) {
        "demo", "live" -> setOf("securepay.tinkoff.ru", "pay.tbank.ru")
        "test" -> setOf("rest-api-test.tinkoff.ru")
        else -> return null
    }
    // Returns the input unchanged if it is a plain https URL on any one of the allowed hosts.
    return hosts.firstNotNullOfOrNull { exactHttpsUrl(value, it) }
}

fun safeTariffMethodUrl(value: String, method: String, environment: String): String? {
    // Card links follow the bank-form host rules, which also do the environment check.
    if (method == "card") return safeTariffPaymentUrl(value, environment)
    if (environment !in setOf("test", "demo", "live") || value.isBlank() || value.length > 2048) return null
    // Rejects spaces, control characters, backslash and DEL before URI parsing, since these could
    // be read differently by other parsers.
    if (value.any { it.code < 33 || it == '\\' || it.code == 127 }) return null
    // URI throws on malformed input, and the catch below maps that to null.
    return try {
        val uri = URI(value)
        val allowed = when (method) {
            "sbp" -> exactHttpsUrl(value, "qr.nspk.ru") != null &&
                "/[A-Za-z0-9]{16,128}".toRegex().matches(uri.rawPath.orEmpty())
            "tpay" -> exactHttpsUrl(value, "o.tbank.ru") != null &&
                "/tpay/[A-Za-z0-9_-]{1,128}".toRegex().matches(uri.rawPath.orEmpty())
            // Either the web form or the sberpay://invoicing/v2 deep link with a single bankInvoiceId
            "sberpay" -> (
                exactHttpsUrl(value, "online.sberbank.ru") != null &&
                    uri.rawPath.orEmpty().startsWith("/CSAFront/")
                ) || run {
                // The deep link must be exactly scheme sberpay, authority invoicing, path /v2,
                // with no user info, fragment or port.
                if (
                    uri.scheme != "sberpay" || uri.rawAuthority != "invoicing" ||
                    uri.rawPath != "/v2" || uri.rawUserInfo != null || uri.rawFragment != null ||
                    uri.port != -1
                ) return@run false
                // A missing query splits to a single empty part, which has no '=' and is rejected
                // below.
                val parts = uri.rawQuery.orEmpty().split('&')
                if (parts.size > 12 || parts.any { !it.contains('=') }) return@run false
                val invoice = parts.filter { it.substringBefore('=') == "bankInvoiceId" }
                // Exactly one bankInvoiceId is required, and its value is the text after the first
                // '='.
                invoice.size == 1 && "[A-Za-z0-9-]{1,128}".toRegex()
                    .matches(invoice.single().substringAfter('='))
            }
            else -> false
        }
        // The original string is returned, not a normalised form of it.
        value.takeIf { allowed }
    } catch (_: Exception) {
        null
    }
}

/**
 * bankForm forces the card form URL even when a different method is selected.
 */
fun safeTariffLaunchUrl(payment: PalTariffPayment, bankForm: Boolean = false): String? {
    if (!payment.available || payment.phase != "ready") return null
    return if (bankForm || payment.method == "card") {
        safeTariffPaymentUrl(payment.url, payment.environment)
    } else {
        // A non-card method launches only once its own phase is ready.
        if (payment.methodPhase != "ready") null else
            safeTariffMethodUrl(payment.methodUrl, payment.method, payment.environment)
    }
}

fun safeTariffOfferUrl(value: String): String? {
    val url = exactHttpsUrl(value, "billing.example") ?: return null
    val uri = URI(url)
    // The decoded path must be more than "/" and the URL must have no query.
    return url.takeIf { uri.path !in setOf(null, "", "/") && uri.rawQuery == null }
}

// Accepts only a plain https URL on exactly the given host and default port
private fun exactHttpsUrl(value: String, host: String): String? {
    // The 2048-character limit and the character filter run before URI parsing.
    if (value.isBlank() || value.length > 2048 || value.any { it.code < 33 || it == '\\' }) return null
    return try {
        val uri = URI(value)
        // A port of -1 means none was given, and explicit 443 is also accepted. An opaque URI has
        // a null host and fails.
        val valid = uri.scheme == "https" && uri.host == host && uri.port in setOf(-1, 443) &&
            uri.rawUserInfo == null && uri.rawFragment == null
        value.takeIf { valid }
    } catch (_: Exception) {
        null
    }
}

fun parseTariffPayment(json: JSONObject?): PalTariffPayment {
    // Any provider other than the expected one yields the disabled default.
    if (json == null || json.optString("provider") != "tbank") return PalTariffPayment()
    val environment = json.optString("environment", "disabled")
    // Only a JSON boolean true counts, so the string "true" gives false.
    val isTest = json.opt("isTest") == true
    // test and demo need isTest true and live needs false. For example, "demo" with isTest false
    // is invalid, so available is false.
    val validEnvironment = json.opt("isTest") is Boolean &&
        environment in setOf("test", "demo", "live") && isTest == (environment in setOf("test", "demo"))
    val phase = json.optString("phase", "not_started")
    // An unknown phase is stored as manual_review, and it also makes available false.
    val knownPhase = phase in setOf(
        "not_started", "initializing", "ready", "uncertain", "confirmed",
        "test_paid", "failed", "manual_review"
    )
    val method = json.optString("method", "card")
    // The default methodPhase depends on the method, and unrecognised values become unavailable.
    val methodPhase = json.optString(
        "methodPhase",
        if (method == "card") "ready" else "unavailable"
    ).takeIf { it in setOf("not_started", "pending", "preparing", "ready", "uncertain", "unavailable") }
        ?: "unavailable"
    // available also requires the JSON value to be boolean true.
    val available = validEnvironment && knownPhase && method in TARIFF_PAYMENT_METHODS &&
        json.opt("available") == true
    val methodArray = json.optJSONArray("methods")
    // A missing array means card only. Otherwise only the first four entries count, and duplicates
    // collapse, so ["card","sbp"] becomes ["sbp","card"].
    val methods = if (methodArray == null) {
        listOf("card")
    } else {
        TARIFF_PAYMENT_METHODS.filter { candidate ->
            (0 until minOf(methodArray.length(), 4)).any { methodArray.opt(it) == candidate }
        }
    }
    val merchant = json.optJSONObject("merchant")
    // The receipt consent fields drop to empty when they are not strings or are too long, which
    // keeps tariffCheckoutConsentsReady false for live payments.
    return PalTariffPayment(
        available = available,
        isTest = isTest,
        environment = environment,
        phase = if (knownPhase) phase else "manual_review",
        url = if (available && phase == "ready") {
            // An unsafe or off-host URL is stored as an empty string rather than rejected.
            safeTariffPaymentUrl(json.optString("url"), environment).orEmpty()
        } else {
            ""
        },
        receiptRequired = json.opt("receiptRequired") != false,
        merchantName = merchant?.optString("name").orEmpty(),
        merchantInn = merchant?.optString("inn").orEmpty(),
        offerVersion = json.optString("offerVersion"),
        offerUrl = safeTariffOfferUrl(json.optString("offerUrl")).orEmpty(),
        methods = if (available) methods else emptyList(),
        method = method,
        methodPhase = methodPhase,
        methodUrl = if (available && phase == "ready" && methodPhase == "ready") {
            // The method URL is kept only when the payment and the method are both ready and the
            // link passes the per-method checks.
            safeTariffMethodUrl(
                json.optString("methodUrl"),
                method,
                environment
            ).orEmpty()
        } else {
            ""
        },
        receiptConsentVersion = (json.opt("receiptConsentVersion") as? String)
            ?.takeIf { it.length <= 120 }.orEmpty(),
        receiptConsentText = (json.opt("receiptConsentText") as? String)
            ?.takeIf { it.length <= 5000 }.orEmpty()
    )
}

/**
 * Polling continues only while no review is required, the order is unfinished and the payment is
 * still in progress.
 */
fun tariffOrderNeedsPolling(order: PalMonetizationOrder) =
    !order.paymentReviewRequired &&
        order.status in setOf("pending", "awaiting_payment", "paid", "validated") &&
        order.payment.phase in setOf("initializing", "ready", "uncertain")

/**
 * An activated order triggers a refresh only on change: a new order, a new activation, a new end
 * time or a tier mismatch. Polling the same activated order twice with matching values gives
 * false.
 */
fun tariffOrderNeedsAccountRefresh(
    order: PalMonetizationOrder,
    previous: PalMonetizationOrder?,
    accountTier: String?
) = order.status == "refunded" || (
    order.status == "activated" &&
        (previous == null || previous.status != "activated" ||
            previous.id != order.id ||
            previous.accessEndsAt != order.accessEndsAt ||
            accountTier != order.accessTier)
    )
