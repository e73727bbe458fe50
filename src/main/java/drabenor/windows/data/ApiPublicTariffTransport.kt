/*
 * Serves the monetization catalog without a session token, unlike the authenticated tariff
 * transport.
 */
package drabenor.windows.data

import drabenor.windows.model.PalMonetizationCatalog
import drabenor.windows.state.TariffCatalogTransport

internal class ApiPublicTariffTransport(
  private val api: DrabeNorApiClient,
) : TariffCatalogTransport {
  override suspend fun catalog(): PalMonetizationCatalog = api.monetizationCatalog()
}
