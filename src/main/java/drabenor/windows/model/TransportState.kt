/*
 * Transport status, defaulting to CONNECTING with an empty node and profile.
 */
package drabenor.windows.model

data class TransportState(
    val phase: TransportPhase = TransportPhase.CONNECTING,
    val detail: String = "Подключение к защищённому каналу…",
    val node: String = "",
    val profile: String = ""
)
