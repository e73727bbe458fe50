package drabenor.windows.swing

import org.json.JSONObject

/**
 * Passes every event unchanged to the workspace, on the calling thread.
 */
internal class ArkEventWatchListener(private val receiver: ArkServicesWorkspace) : (JSONObject) -> Unit {
    override fun invoke(event: JSONObject) {
        receiver.handleArkEvent(event)
    }
}
