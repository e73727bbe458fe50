package drabenor.windows.model

/**
 * Defaults describe a payment that is unavailable: environment "disabled", phase "not_started",
 * card as the only method, and a receipt required.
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
