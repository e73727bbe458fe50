/*
 * Persists JSON snapshots and drafts keyed by id, with nullable single-item lookups and a list of
 * all drafts.
 */
package drabenor.windows.support

import org.json.JSONObject

interface AssistantJournal {
    fun snapshot(id: String): JSONObject?
    fun saveSnapshot(id: String, value: JSONObject)
    fun draft(id: String): JSONObject?
    fun drafts(): List<JSONObject>
    fun saveDraft(id: String, value: JSONObject)
}
