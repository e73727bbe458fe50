/*
 * Declares suspending calls that read the user and orders, create an order from a tariff selection
 * and start payment on one, on top of the catalog transport.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMonetizationOrder
import drabenor.windows.model.PalUser

interface TariffTransport : TariffCatalogTransport {
    /**
     * The result is nullable, so a caller may get no order.
     */
    suspend fun latestOrder(): PalMonetizationOrder?

    suspend fun user(): PalUser

    suspend fun createOrder(
        selection: TariffSelection,
        attemptId: String,
    ): PalMonetizationOrder

    suspend fun order(id: String): PalMonetizationOrder

    suspend fun startPayment(
        id: String,
        email: String,
        offer: String,
        method: String,
        receiptConsent: String,
    ): PalMonetizationOrder
}
