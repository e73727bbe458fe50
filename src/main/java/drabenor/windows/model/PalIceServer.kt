/*
 * Holds one ICE server's URLs and credentials; username and credential default to empty strings.
 */
package drabenor.windows.model

internal data class PalIceServer(
    val urls: List<String>,
    val username: String = "",
    val credential: String = "",
)
