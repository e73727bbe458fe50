/*
 * Groups the offered plans, an optional business tariff, and whether payments are configured.
 */
package drabenor.windows.model

data class PalMonetizationCatalog(
    val plans: List<PalMonetizationPlan>,
    val businessTariff: PalBusinessTariff?,
    val paymentProviderConfigured: Boolean,
)
