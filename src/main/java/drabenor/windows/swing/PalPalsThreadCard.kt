/*
 * Contract for a closable card that takes thread payloads as JSON.
 */
package drabenor.windows.swing

import org.json.JSONObject

internal interface PalPalsThreadCard : AutoCloseable {
    fun acceptThread(payload: JSONObject)
}
