/*
 * Works out who wrote a paid-trend JSON item and routes the icon and open actions for that item.
 * paidTrendAuthor tries several JSON shapes in turn. An id prefixed with "conversation:" marks a
 * channel or group, which paidTrendConversation turns into a guest-role conversation. The icon and
 * open functions branch on that same prefix and otherwise treat the author as a user.
 */
package drabenor.windows.swing

import java.awt.Component
import javax.swing.Icon

import org.json.JSONObject

import drabenor.windows.data.parseAttachment
import drabenor.windows.data.parseUser
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

internal fun paidTrendAuthor(item: JSONObject): PalUser? {
    // The sources are tried in order: an explicit author object, then the preview profile, then a
    // flat authorId.
    val raw =
        item.optJSONObject("author")
            ?: item.optJSONObject("preview")?.optJSONObject("profile")
            ?: item.optString("authorId").takeIf(String::isNotBlank)?.let {
                // authorName may be missing, which gives an empty display name.
                JSONObject().put("id", it).put("displayName", item.optString("authorName"))
            }
    // Any failure while parsing gives null instead of an exception.
    return raw?.let { runCatching { raw.parseUser() }.getOrNull() }
}

internal fun paidTrendConversation(item: JSONObject): PalConversation? {
    val author = paidTrendAuthor(item) ?: return null
    if (!author.id.startsWith("conversation:")) return null
    // Kind and avatar come only from the "author" object, so other sources give kind "group" and
    // no avatar.
    val identity = item.optJSONObject("author")
    return PalConversation(
        id = author.id.removePrefix("conversation:"),
        kind = identity?.optString("sourceKind")?.takeIf { it in setOf("channel", "group") } ?: "group",
        title = author.displayName,
        avatar = identity?.optJSONObject("avatar")?.let { source ->
            JSONObject(source.toString()).put("name", source.optString("name", author.displayName)).parseAttachment()
        },
        role = "guest",
    )
}

internal fun paidTrendAuthorIcon(controller: DesktopController, item: JSONObject): Icon {
    // Shown when no author can be parsed.
    val author = paidTrendAuthor(item)
        ?: return CircleGlyphAvatarIcon(Glyph.GROUP, PalColors.DEEP_BLUE, 64)
    paidTrendConversation(item)?.let { return conversationAvatarIcon(controller, it, 64) }
    return userAvatarIcon(controller, author, 64, false)
}

internal fun openPaidTrendAuthor(parent: Component, controller: DesktopController, item: JSONObject) {
    val author = paidTrendAuthor(item) ?: return
    if (author.id.startsWith("conversation:")) {
        // Conversation authors are handed the whole item instead of a profile lookup.
        openPaidTrendEntry(parent, controller, item)
        return
    }
    val token = controller.session?.token ?: return
    controller.publicProfile(author) { profile, failure ->
        if (controller.session?.token != token) return@publicProfile
        if (profile != null) showUserProfileDialog(parent, controller, profile.user) else controller.showNotice(failure ?: "Профиль недоступен")
    }
}
