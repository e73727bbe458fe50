/*
 * A read-only view of one account's content: its session, lists, media page and cached messages
 * for each conversation. DesktopController implements it over its own fields, and publicBlog gives
 * null unless an implementation overrides it.
 */
package drabenor.windows.state

import org.json.JSONObject
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStory

internal interface DesktopContentSource {
    val session: PalSession
    val conversations: List<PalConversation>
    val stories: List<PalStory>
    val stores: List<PalStore>
    val blogs: List<PalBlog>
    val media: PalMediaPage
    val messagesByConversation: Map<String, List<PalMessage>>
    fun publicBlog(handle: String): JSONObject? = null
}
