/*
 * Supplies the monetization catalog through one suspending call.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMonetizationCatalog

interface TariffCatalogTransport {
    suspend fun catalog(): PalMonetizationCatalog
}
