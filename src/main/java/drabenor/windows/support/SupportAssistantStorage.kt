/*
 * Shared assistant helpers: a fixed handle set, a coded failure check, and a JSON copy by
 * reserialisation.
 */
package drabenor.windows.support

import org.json.JSONObject

internal val assistantHandles: Set<String> = setOf("drabenor", "support", "palcity")

internal fun assistantRequire(condition: Boolean, code: String) {
    if (!condition) throw SupportAssistantFailure(code)
}

internal fun JSONObject.copyJson(): JSONObject = JSONObject(toString())
