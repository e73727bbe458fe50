/*
 * Names one trend source by its title and URL.
 */
package drabenor.windows.model

data class PalTrendSource(val title: String, val url: String)
