/*
 * Routes tariff purchase calls to the API under one session token. It covers the catalog, the
 * latest order and the current user, then order creation, lookup by id and payment start.
 */
package drabenor.windows.data

import drabenor.windows.model.PalMonetizationCatalog
import drabenor.windows.model.PalMonetizationOrder
import drabenor.windows.model.PalUser
import drabenor.windows.state.TariffSelection
import drabenor.windows.state.TariffTransport

internal class ApiTariffTransport(
  private val api: DrabeNorApiClient,
  private val token: String,
) : TariffTransport {
  override suspend fun catalog(): PalMonetizationCatalog = api.monetizationCatalog(token)

  override suspend fun latestOrder(): PalMonetizationOrder? = api.latestMonetizationOrder(token)

  override suspend fun user(): PalUser = api.me(token)

  /**
   * Maps the selection field by field: its trendQuantity goes to the API's trendsQuantity, and
   * attemptId is passed through unchanged.
   */
  override suspend fun createOrder(
    selection: TariffSelection,
    attemptId: String,
  ): PalMonetizationOrder = api.createMonetizationOrder(
    token = token,
    plan = selection.planCode,
    attemptId = attemptId,
    staffSeats = selection.staffSeats,
    catalogItems = selection.catalogItems,
    storageGb = selection.storageGb,
    trendsQuantity = selection.trendQuantity,
  )

  override suspend fun order(id: String): PalMonetizationOrder = api.monetizationOrder(token, id)

  /**
   * Forwards all five strings as given, with no checks here.
   */
  override suspend fun startPayment(
    id: String,
    email: String,
    offer: String,
    method: String,
    receiptConsent: String,
  ): PalMonetizationOrder = api.startTariffPayment(token, id, email, offer, method, receiptConsent)
}
