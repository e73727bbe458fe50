package drabenor.windows.calls

import org.json.JSONObject

/**
 * Returns the same instance, not a copy, so later changes show through both references.
 */
internal fun echoJson(it: JSONObject): JSONObject {
            return it
        }
