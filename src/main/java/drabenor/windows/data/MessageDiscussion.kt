/*
 * Either a thread's JSON payload or the ExistingComments marker, which carries no data.
 */
package drabenor.windows.data

import org.json.JSONObject

sealed interface MessageDiscussion {
    data class Thread(val payload: JSONObject) : MessageDiscussion
    data object ExistingComments : MessageDiscussion
}
