/*
 * Merges a JSON array of media ids with one new id into an ordered list without repeats;
 * LinkedHashSet keeps first-seen order, so ["a","b","a"] plus "c" gives [a, b, c].
 */
package drabenor.windows.swing

import org.json.JSONArray

internal object MediaPlaylist {
    /**
     * The playlist's ids in their order with the added id at the end, each id once; blank ids and
     * a null addition are dropped.
     */
    fun uniqueMediaIds(existing: JSONArray, add: String?): List<String> {
        val ids = LinkedHashSet<String>()
        for (index in 0 until existing.length()) {
            existing.optString(index).takeIf { it.isNotBlank() }?.let(ids::add)
        }
        add?.takeIf { it.isNotBlank() }?.let(ids::add)
        return ids.toList()
    }
}
