/*
 * Flags and method lists for phone verification. With default arguments every feature is off and
 * every list is empty or null, except that registration still requires a phone.
 */
package drabenor.windows.model

data class PalPhoneVerificationCapabilities(
    val enabled: Boolean = false,
    val phoneRegistrationAllowed: Boolean = false,
    val methods: List<PalPhoneVerificationMethod> = emptyList(),
    val phoneRequiredForRegistration: Boolean = true,
    val accountPhoneLinkingEnabled: Boolean = false,
    val accountPhoneChangeEnabled: Boolean = false,
    val accountPhoneLinkingMethods: Set<String>? = null,
    val accountPhoneChangeMethods: Set<String>? = null,
)
