@file:JvmName("ThreadMessageActionsKt")

package drabenor.windows.swing

import org.json.JSONArray
import drabenor.windows.data.parseMessage
import drabenor.windows.model.messagesWithSupplementsBelowSource

// Values that cannot be parsed as messages keep their place after the ordered ones.
fun orderedThreadMessageValues(values: JSONArray): JSONArray {
    // Entries that are not JSON objects are dropped entirely.
    val raw = (0 until values.length()).mapNotNull(values::optJSONObject)
    // Objects whose parsing throws are left out here, so they land in the unordered tail.
    val parsed = raw.mapNotNull { json -> runCatching { parseMessage(json) }.getOrNull() }
    // With duplicate ids, the last object wins.
    val byId = raw.associateBy { raw -> raw.optString("id") }
    val ordered = messagesWithSupplementsBelowSource(parsed).mapNotNull { message -> byId[message.id] }
    val included = parsed.map { message -> message.id }.toSet()
    // Ordered objects come first, then every unparsed object in input order.
    return JSONArray(ordered + raw.filter { raw -> raw.optString("id") !in included })
}
