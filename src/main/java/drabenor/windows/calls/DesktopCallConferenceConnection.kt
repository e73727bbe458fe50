/*
 * Pairs a conference session with the JSON grant returned alongside it.
 */
package drabenor.windows.calls

import org.json.JSONObject

internal data class DesktopCallConferenceConnection(
    val session: DesktopCallConferenceSession,
    val grant: JSONObject
)
