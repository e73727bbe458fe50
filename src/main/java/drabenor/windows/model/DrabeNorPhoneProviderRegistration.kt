/*
 * Helpers for phone-provider registration and account-phone flows. They parse provider ids from a
 * JSON response and map capabilities plus loading state to an availability value. That value
 * drives both the user message and the gate on starting verification. A final helper filters the
 * providers allowed for linking or changing the account phone.
 */
package drabenor.windows.model

import org.json.JSONObject

/**
 * Returns null when the key is absent and an empty set when the value is not a JSON array. Ids
 * that RegistrationPhoneProvider.fromId does not recognize are dropped, and repeated ids collapse
 * in the set.
 */
fun parseAccountPhoneMethodIds(response: JSONObject, key: String): Set<String>? {
    if (!response.has(key)) return null
    val values = response.optJSONArray(key) ?: return emptySet()
    return buildSet {
        for (index in 0 until values.length()) {
            RegistrationPhoneProvider.fromId(values.optString(index))?.let { add(it.id) }
        }
    }
}

fun selectRegistrationEntry(
    entry: RegistrationEntry,
    busy: Boolean,
    onProviderClick: (RegistrationPhoneProvider) -> Unit,
) {
    // Clicks are ignored while an operation is running.
    if (busy) return
    onProviderClick(entry.phoneProvider)
}

fun phoneProviderRegistrationAvailability(
    provider: RegistrationPhoneProvider,
    capabilities: PalPhoneVerificationCapabilities,
    loading: Boolean,
    loadFailed: Boolean,
): PhoneProviderRegistrationAvailability = when {
    // The order decides ties: loading and loadFailed both true yields CHECKING. Capabilities are
    // consulted only after a successful load.
    loading -> PhoneProviderRegistrationAvailability.CHECKING
    loadFailed -> PhoneProviderRegistrationAvailability.CONNECTION_ERROR
    // The provider must appear in methods with a matching id and kind "provider".
    !capabilities.enabled || capabilities.methods.none { it.id == provider.id && it.kind == "provider" } ->
        PhoneProviderRegistrationAvailability.NOT_CONFIGURED
    !capabilities.phoneRegistrationAllowed ->
        PhoneProviderRegistrationAvailability.REGISTRATION_UNAVAILABLE
    else -> PhoneProviderRegistrationAvailability.READY
}

fun phoneProviderRegistrationAvailabilityMessage(
    provider: RegistrationPhoneProvider,
    availability: PhoneProviderRegistrationAvailability,
): String = when (availability) {
    PhoneProviderRegistrationAvailability.CHECKING -> "Проверяем доступность ${provider.title}…"
    PhoneProviderRegistrationAvailability.CONNECTION_ERROR ->
        "Не удалось проверить доступность ${provider.title}. Проверьте соединение и попробуйте ещё раз."
    PhoneProviderRegistrationAvailability.NOT_CONFIGURED ->
        "Подтверждение через ${provider.title} пока недоступно. Выберите другой способ."
    PhoneProviderRegistrationAvailability.REGISTRATION_UNAVAILABLE ->
        "Регистрация через ${provider.title} сейчас недоступна. Попробуйте позднее."
    PhoneProviderRegistrationAvailability.READY ->
        "Подтвердите номер через ${provider.title}."
}

/**
 * All four conditions must hold: READY, a non-blank phone, accepted legal terms, and not busy.
 */
fun canStartPhoneProviderRegistrationVerification(
    availability: PhoneProviderRegistrationAvailability,
    phone: String,
    legalAccepted: Boolean,
    busy: Boolean,
): Boolean = availability == PhoneProviderRegistrationAvailability.READY &&
    phone.isNotBlank() &&
    legalAccepted &&
    !busy

fun availableRegistrationEntries(): List<RegistrationEntry> =
    RegistrationEntry.entries

/**
 * Any id known to RegistrationPhoneProvider.fromId satisfies the policy.
 */
fun registrationContactMeetsPhonePolicy(methodId: String): Boolean =
    RegistrationPhoneProvider.fromId(methodId) != null

/** Providers allowed for linking or changing the account phone. */
fun availableAccountPhoneProviders(
    capabilities: PalPhoneVerificationCapabilities,
    changingPhone: Boolean = false,
): List<RegistrationPhoneProvider> =
    if (!capabilities.enabled || if (changingPhone) {
            // The mode selects which switch applies. If it is off, or capabilities are disabled,
            // the result is empty.
            !capabilities.accountPhoneChangeEnabled
        } else {
            !capabilities.accountPhoneLinkingEnabled
        }
    ) {
        emptyList()
    } else {
        RegistrationPhoneProvider.entries.filter { provider ->
            val permitted = if (changingPhone) {
                capabilities.accountPhoneChangeMethods
            } else {
                capabilities.accountPhoneLinkingMethods
            }
            // A null permitted list places no restriction, while an empty set permits none. Either
            // way, the provider must also be offered as a "provider" method.
            permitted?.contains(provider.id) != false &&
                capabilities.methods.any { it.id == provider.id && it.kind == "provider" }
        }
    }
