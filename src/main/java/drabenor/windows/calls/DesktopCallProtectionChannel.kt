package drabenor.windows.calls

import org.json.JSONObject

/** Desktop capabilities used by call protection. */
internal data class DesktopCallProtectionChannel(
    val exchange: suspend (operation: String, request: JSONObject) -> JSONObject,
    val warnings: DesktopCallWarningDelivery? = null,
    val transfers: DesktopCallTransferStorage? = null,
    val openAudio: (suspend (JSONObject) -> DrabeNorCallAudioSocket)? = null,
    val report: (JSONObject) -> Boolean,
)
