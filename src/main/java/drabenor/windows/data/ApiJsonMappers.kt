/*
 * Builds model objects from reply JSON, one function per reply shape, with no state between calls.
 * Identifiers and other fields an object cannot do without are read with get*, so their absence
 * throws JSONException and fails the whole reply. Everything else uses opt* and falls back to an
 * empty string, 0 or false unless a default is written beside it. Array fields go through objects,
 * which also skips malformed entries, and nested shapes such as tariff options reuse a private
 * parser.
 */
package drabenor.windows.data

import org.json.JSONObject

import drabenor.windows.model.MessageViewersPage
import drabenor.windows.model.PalAccountRecoveryChallenge
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalAccountSecurityStatus
import drabenor.windows.model.PalBusinessTariff
import drabenor.windows.model.PalBusinessTariffOption
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalDeviceSession
import drabenor.windows.model.PalPasskey
import drabenor.windows.model.PalConversationInviteCode
import drabenor.windows.model.PalConversationInvitePreview
import drabenor.windows.model.PalHistorySearchHit
import drabenor.windows.model.PalHistorySearchResults
import drabenor.windows.model.PalMessageSearchHit
import drabenor.windows.model.PalMessageSearchResults
import drabenor.windows.model.PalMessagesPage
import drabenor.windows.model.PalMonetizationCatalog
import drabenor.windows.model.PalMonetizationPlan
import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalPhoneVerificationMethod
import drabenor.windows.model.PalPollVotersPage
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.parseAccountPhoneMethodIds

/*
 * Readers for API replies that no model parser covers. Field names are the model's property names.
 */

/** changeCursor stays null when the server sends none. */
fun parseMessagesPage(json: JSONObject): PalMessagesPage = PalMessagesPage(
    messages = json.objects("messages").map(::parseMessage),
    hasMore = json.optBoolean("hasMore"),
    changeCursor = json.takeIf { it.has("changeCursor") && !it.isNull("changeCursor") }?.optLong("changeCursor"),
)

/**
 * optionId from the reply wins over the argument; total defaults to the number of users on this
 * page, and nextOffset to 0.
 */
fun parsePollVotersPage(optionId: String, json: JSONObject): PalPollVotersPage {
    val users = json.objects("users").map(::parseUser)
    return PalPollVotersPage(
        optionId = json.optString("optionId", optionId),
        users = users,
        total = json.optInt("total", users.size),
        nextOffset = json.optInt("nextOffset"),
        hasMore = json.optBoolean("hasMore"),
    )
}

/** Same page shape as story viewers: users, total, nextOffset, hasMore. */
fun parseMessageViewersPage(json: JSONObject): MessageViewersPage {
    // total falls back to the users count, as in the poll voters page.
    val users = json.objects("users").map(::parseUser)
    return MessageViewersPage(
        users = users,
        total = json.optInt("total", users.size),
        nextOffset = json.optInt("nextOffset"),
        hasMore = json.optBoolean("hasMore"),
    )
}

/**
 * Query, conversation and thread come from the caller, not the reply; a hit without id throws and
 * fails the whole result.
 */
fun parseMessageSearchResults(
    query: String,
    conversationId: String,
    threadPostId: String?,
    json: JSONObject,
): PalMessageSearchResults = PalMessageSearchResults(
    query = query,
    conversationId = conversationId,
    threadPostId = threadPostId,
    hits = json.objects("hits").map { PalMessageSearchHit(it.getString("id"), it.optLong("sequence")) },
    hasMore = json.optBoolean("hasMore"),
)

/** The same hit fields the history search screen reads from the raw reply. */
internal fun parseHistorySearchResults(query: String, scope: PalSearchScope, json: JSONObject): PalHistorySearchResults =
    PalHistorySearchResults(
        query = query,
        scope = scope,
        hits = json.objects("hits").map {
            // conversationId and messageId are required per hit; the title and snippet fall back
            // to fixed placeholder texts.
            PalHistorySearchHit(
                conversationId = it.getString("conversationId"),
                conversationKind = it.optString("conversationKind"),
                conversationTitle = it.optString("conversationTitle", "Диалог"),
                messageId = it.getString("messageId"),
                sequence = it.optLong("sequence"),
                snippet = it.optString("snippet", "Сообщение"),
                createdAt = it.optString("createdAt"),
                threadPostId = it.nullableString("threadPostId"),
            )
        },
        hasMore = json.optBoolean("hasMore"),
    )

/**
 * Both fields are required; a reply missing either throws.
 */
fun parseConversationInviteCode(json: JSONObject): PalConversationInviteCode =
    PalConversationInviteCode(url = json.getString("url"), version = json.getString("version"))

/**
 * Flags default to false when absent.
 */
fun parseConversationInvitePreview(invitation: PalConversationInvitation, json: JSONObject): PalConversationInvitePreview =
    PalConversationInvitePreview(
        invitation = invitation,
        title = json.getString("title"),
        kind = json.getString("kind"),
        requestApproval = json.optBoolean("requestApproval"),
        pending = json.optBoolean("pending"),
        member = json.optBoolean("member"),
    )

/** Method lists for the account phone stay null when the server leaves the key out. */
fun parsePhoneVerificationCapabilities(json: JSONObject): PalPhoneVerificationCapabilities =
    PalPhoneVerificationCapabilities(
        enabled = json.optBoolean("enabled"),
        phoneRegistrationAllowed = json.optBoolean("phoneRegistrationAllowed"),
        methods = json.objects("methods").map {
            // id is required and stands in for a missing title; outside this list
            // phoneRequiredForRegistration defaults to true.
            PalPhoneVerificationMethod(
                id = it.getString("id"),
                title = it.optString("title", it.getString("id")),
                kind = it.optString("kind"),
                assurance = it.optString("assurance"),
            )
        },
        phoneRequiredForRegistration = json.optBoolean("phoneRequiredForRegistration", true),
        accountPhoneLinkingEnabled = json.optBoolean("accountPhoneLinkingEnabled"),
        accountPhoneChangeEnabled = json.optBoolean("accountPhoneChangeEnabled"),
        accountPhoneLinkingMethods = parseAccountPhoneMethodIds(json, "accountPhoneLinkingMethods"),
        accountPhoneChangeMethods = parseAccountPhoneMethodIds(json, "accountPhoneChangeMethods"),
    )

/**
 * Defaults when absent: code length 6, method call_sms, verification mode code.
 */
fun parsePhoneVerificationChallenge(json: JSONObject): PalPhoneVerificationChallenge =
    PalPhoneVerificationChallenge(
        id = json.getString("id"),
        delivery = json.optString("delivery"),
        maskedPhone = json.optString("maskedPhone"),
        expiresAt = json.optString("expiresAt"),
        codeLength = json.optInt("codeLength", 6),
        callTo = json.nullableString("callTo"),
        method = json.optString("method", "call_sms"),
        actionUrl = json.nullableString("actionUrl"),
        verificationMode = json.optString("verificationMode", "code"),
    )

/**
 * required defaults to true, so a reply without the flag yields a required challenge.
 */
fun parseAccountSecurityChallenge(json: JSONObject): PalAccountSecurityChallenge =
    PalAccountSecurityChallenge(
        id = json.getString("id"),
        required = json.optBoolean("required", true),
        action = json.optString("action"),
        maskedEmail = json.optString("maskedEmail"),
        expiresAt = json.optString("expiresAt"),
        codeLength = json.optInt("codeLength", 6),
    )

/**
 * businessTariff stays null unless the reply holds an object under that key.
 */
fun parseMonetizationCatalog(json: JSONObject): PalMonetizationCatalog = PalMonetizationCatalog(
    plans = json.objects("plans").map {
        // originalAmountMinor falls back to amountMinor: a plan with amountMinor 49900 and no
        // original gets 49900 for both; currency defaults to RUB.
        PalMonetizationPlan(
            code = it.getString("code"),
            tier = it.optString("tier"),
            title = it.optString("title"),
            periodDays = it.optInt("periodDays"),
            durationMonths = it.optInt("durationMonths"),
            originalAmountMinor = it.optLong("originalAmountMinor", it.optLong("amountMinor")),
            amountMinor = it.optLong("amountMinor"),
            currency = it.optString("currency", "RUB"),
            available = it.optBoolean("available"),
            providerConfigured = it.optBoolean("providerConfigured"),
            discountPercent = it.optInt("discountPercent"),
            promotionMessage = it.optString("promotionMessage"),
        )
    },
    businessTariff = json.optJSONObject("businessTariff")?.let(::parseBusinessTariff),
    paymentProviderConfigured = json.optBoolean("paymentProviderConfigured"),
)

/**
 * The discounted base price falls back to the base price; the three option lists each go through
 * objects and parseBusinessTariffOption.
 */
private fun parseBusinessTariff(json: JSONObject): PalBusinessTariff = PalBusinessTariff(
    versionCode = json.optString("versionCode"),
    name = json.optString("name"),
    currency = json.optString("currency", "RUB"),
    billingPeriod = json.optString("billingPeriod"),
    basePriceMinor = json.optLong("basePriceMinor"),
    discountedBasePriceMinor = json.optLong("discountedBasePriceMinor", json.optLong("basePriceMinor")),
    discountPercent = json.optInt("discountPercent"),
    promotionMessage = json.optString("promotionMessage"),
    ownerSeats = json.optInt("ownerSeats"),
    includedStaffSeats = json.optInt("includedStaffSeats"),
    includedCatalogItems = json.optInt("includedCatalogItems"),
    includedStorageGb = json.optInt("includedStorageGb"),
    staffOptions = json.objects("staffOptions").map(::parseBusinessTariffOption),
    catalogOptions = json.objects("catalogOptions").map(::parseBusinessTariffOption),
    storageOptions = json.objects("storageOptions").map(::parseBusinessTariffOption),
)

/**
 * storageGb is null when the key is missing or JSON null, which keeps it apart from an explicit 0;
 * the discounted price falls back to priceMinor.
 */
private fun parseBusinessTariffOption(json: JSONObject): PalBusinessTariffOption = PalBusinessTariffOption(
    code = json.getString("code"),
    dimension = json.optString("dimension"),
    value = json.optLong("value"),
    priceMinor = json.optLong("priceMinor"),
    discountedPriceMinor = json.optLong("discountedPriceMinor", json.optLong("priceMinor")),
    currency = json.optString("currency", "RUB"),
    label = json.optString("label"),
    included = json.optBoolean("included"),
    storageGb = json.takeIf { it.has("storageGb") && !it.isNull("storageGb") }?.optInt("storageGb"),
)

/** The objects of an array field; a missing field or a non-object entry gives nothing. */
internal fun JSONObject.objects(name: String): List<JSONObject> {
    // optJSONArray gives null for a missing key or a value that is not an array.
    val array = optJSONArray(name) ?: return emptyList()
    // optJSONObject gives null for non-object entries, which mapNotNull drops: [{…}, 3, {…}]
    // yields two objects.
    return (0 until array.length()).mapNotNull(array::optJSONObject)
}

/**
 * All fields are optional, and updatedAt may be null.
 */
fun parseAccountSecurityStatus(json: JSONObject): PalAccountSecurityStatus = PalAccountSecurityStatus(
    configured = json.optBoolean("configured"),
    secondaryEmail = json.optString("secondaryEmail"),
    pinConfigured = json.optBoolean("pinConfigured"),
    recoveryEnabled = json.optBoolean("recoveryEnabled"),
    updatedAt = json.nullableString("updatedAt"),
)

/**
 * codeLength defaults to 6 as in the other challenges; only id is required.
 */
fun parseAccountRecoveryChallenge(json: JSONObject): PalAccountRecoveryChallenge = PalAccountRecoveryChallenge(
    id = json.getString("id"),
    contactType = json.optString("contactType"),
    delivery = json.optString("delivery"),
    maskedContact = json.optString("maskedContact"),
    expiresAt = json.optString("expiresAt"),
    codeLength = json.optInt("codeLength", 6),
    callTo = json.nullableString("callTo"),
    message = json.optString("message"),
)

/**
 * Only id is required; current is false when absent.
 */
fun parseDeviceSession(json: JSONObject): PalDeviceSession = PalDeviceSession(
    id = json.getString("id"),
    createdAt = json.optString("createdAt"),
    deviceId = json.nullableString("deviceId"),
    platform = json.optString("platform"),
    deviceName = json.optString("deviceName"),
    lastSeenAt = json.nullableString("lastSeenAt"),
    current = json.optBoolean("current"),
)

/**
 * Only id is required; lastUsedAt may be null.
 */
fun parsePasskey(json: JSONObject): PalPasskey = PalPasskey(
    id = json.getString("id"),
    name = json.optString("name"),
    createdAt = json.optString("createdAt"),
    lastUsedAt = json.nullableString("lastUsedAt"),
)
