// Stand-in (not part of the product): stories of the stand-in server. A story lives 24 hours and
// is shown to its owner and to everyone who shares a conversation with them; views are counted.
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.server.routing.Route
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private const val S = "/api/v1/stories/{storyId}"
/** system mark of a story's comment discussion (listed to those who opened the comments, not found by search, no common space). */
const val STORY_COMMENTS = "story_comments"

fun storyRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    fun stories() = world.root("stories")

    fun live(story: JSONObject) = Instant.parse(story.getString("expiresAt")).isAfter(Instant.now())

    fun canSee(story: JSONObject, userId: String): Boolean {
        val owner = story.getString("ownerId")
        return owner == userId || world.conversationsOf(userId).any { it.text("system") != STORY_COMMENTS && world.memberOf(it, owner) != null }
    }

    /** The story's comments: replies in the thread of a root message (caption and media) in the story's discussion. */
    fun discussionOf(story: JSONObject): Pair<JSONObject, JSONObject> {
        val existing = world.conversation(story.text("discussionId"))
        val discussion = existing ?: world.createConversation(
            "group", "Комментарии к истории", story.getString("ownerId"), emptyList(), JSONObject().put("system", STORY_COMMENTS),
        )
        if (existing == null) {
            val root = world.appendMessage(
                discussion, story.getString("ownerId"),
                JSONObject().put("text", story.optString("caption")).put("attachmentIds", JSONArray().put(story.getString("attachmentId"))),
            )
            story.put("discussionId", discussion.getString("id")).put("rootMessageId", root.getString("id"))
        }
        return discussion to world.message(story.getString("rootMessageId"))!!
    }

    fun view(story: JSONObject, viewerId: String): JSONObject {
        val viewers = story.optJSONArray("viewerIds")?.stringList().orEmpty()
        return JSONObject()
            .put("id", story.getString("id"))
            .put("owner", server.views.userById(story.getString("ownerId"), viewerId))
            .put("caption", story.optString("caption"))
            .put("attachment", world.attachment(story.getString("attachmentId"))?.let { server.views.attachment(it) } ?: JSONObject.NULL)
            .put("viewed", viewerId in viewers)
            .put("mine", story.getString("ownerId") == viewerId)
            .put("vip", story.optBoolean("vip"))
            .put("createdAt", story.getString("createdAt"))
            .put("expiresAt", story.getString("expiresAt"))
            .put("viewCount", viewers.size)
            .put("textOverlays", story.optJSONArray("textOverlays") ?: JSONArray())
    }

    fun Request.visibleStory(): JSONObject =
        stories().optJSONObject(path("storyId"))?.takeIf { live(it) && canSee(it, userId) } ?: notFound("История не найдена")

    fun Request.ownStory(): JSONObject = visibleStory().takeIf { it.getString("ownerId") == userId } ?: forbidden()

    api(server, Get, "/api/v1/stories") {
        synchronized(world) {
            val items = stories().objects().filter { live(it) && canSee(it, userId) }
                .sortedWith(compareByDescending<JSONObject> { it.getString("ownerId") == userId }.thenByDescending { it.getString("createdAt") })
                .map { view(it, userId) }
            JSONObject().put("items", JSONArray(items))
        }
    }

    api(server, Post, "/api/v1/stories") {
        synchronized(world) {
            val attachment = world.attachment(body.text("attachmentId"))?.takeIf { it.optString("ownerId") == userId }
                ?: notFound("Вложение не найдено")
            val mime = attachment.optString("mimeType")
            if (!mime.startsWith("image/") && !mime.startsWith("video/")) badRequest("В историю можно добавить фото или видео", "invalid_story_media")
            attachment.put("public", true)
            val id = newId()
            val story = JSONObject()
                .put("id", id)
                .put("ownerId", userId)
                .put("attachmentId", attachment.getString("id"))
                .put("caption", body.text("caption").trim())
                .put("vip", body.optBoolean("vip"))
                .put("textOverlays", body.optJSONArray("textOverlays") ?: JSONArray())
                .put("createdAt", now())
                .put("expiresAt", Instant.now().plusSeconds(24 * 3600).toString())
                .put("viewerIds", JSONArray())
            stories().put(id, story)
            world.changed()
            view(story, userId)
        }
    }

    api(server, Delete, S) {
        synchronized(world) { stories().remove(ownStory().getString("id")); world.changed() }
        JSONObject().put("ok", true)
    }

    api(server, Patch, S) {
        synchronized(world) {
            val story = ownStory().put("caption", body.text("caption").trim())
            // The root message of the comments carries the caption too.
            world.message(story.text("rootMessageId"))?.put("text", story.getString("caption"))
            world.changed()
            view(story, userId)
        }
    }

    api(server, Put, "$S/text-overlays") {
        synchronized(world) {
            val story = ownStory().put("textOverlays", body.optJSONArray("textOverlays") ?: JSONArray())
            world.changed()
            view(story, userId)
        }
    }

    api(server, Post, "$S/view") {
        synchronized(world) {
            val story = visibleStory()
            val viewers = story.arr("viewerIds")
            if (story.getString("ownerId") != userId && userId !in viewers.stringList()) { viewers.put(userId); world.changed() }
            JSONObject().put("ok", true).put("viewCount", viewers.length())
        }
    }

    // Whoever may see the story reads its counts (the viewer list, `activity`, is the author's).
    api(server, Get, "$S/statistics") {
        synchronized(world) {
            val story = visibleStory()
            val root = world.message(story.text("rootMessageId"))
            JSONObject().put("viewCount", story.arr("viewerIds").length())
                .put("reactionCount", root?.optJSONObject("reactions")?.let { r -> r.keySet().sumOf { r.getJSONArray(it).length() } } ?: 0)
                .put("commentCount", root?.let { world.visibleMessages(story.getString("discussionId"), it.getString("id")).size } ?: 0)
                .put("rootMessage", root?.let { server.views.message(it, userId) } ?: JSONObject.NULL)
        }
    }

    for (method in listOf(Get, Post)) {
        api(server, method, "$S/comments/thread") {
            synchronized(world) {
                val story = visibleStory()
                val (discussion, root) = discussionOf(story)
                world.addMember(discussion, userId)
                val replies = world.visibleMessages(discussion.getString("id"), root.getString("id"), userId)
                JSONObject()
                    .put("discussion", server.views.conversation(discussion, userId))
                    .put("rootMessage", server.views.message(root, userId).put(
                        "threadSummary",
                        JSONObject().put("status", "open").put("canReply", true).put("replyCount", replies.size),
                    ))
                    .put("messages", JSONArray(replies.map { server.views.message(it, userId) }))
                    .put("story", view(story, userId))
                    .put("sourceTitle", "История")
            }
        }
    }

    api(server, Get, "$S/activity") {
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = (query("limit")?.toIntOrNull() ?: 100).coerceIn(1, 100)
        synchronized(world) {
            val viewers = if (query("kind") == null || query("kind") == "views") ownStory().arr("viewerIds").stringList() else emptyList()
            val slice = viewers.drop(offset).take(limit)
            JSONObject()
                .put("users", JSONArray(slice.map { server.views.userById(it, userId) }))
                .put("total", viewers.size)
                .put("nextOffset", offset + slice.size)
                .put("hasMore", offset + slice.size < viewers.size)
        }
    }
}
