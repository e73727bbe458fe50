// Stand-in (not part of the product): the Ark services' paths of the stand-in server that the other
// routes files do not serve: account export and deletion, removing an unused attachment, blogs and
// their materials (reactions, reading progress, polls, comments), media playlists, media comments and the
// media discussion, channel post proposals and author moderation, own reports, moderation decisions
// and appeals, pictures given for AI training, the account's message background, own emojis
// (Premium only, so refused here) and promo codes (none are issued by this stand-in).
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receiveMultipart
import io.ktor.server.routing.Route
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private const val BLOG_MATERIALS = "/api/v1/blogs/me/materials"
private const val PLAYLISTS = "/api/v1/me/media-playlists"
/** The AI-training consent in force (the version the profile page falls back to). */
private const val AI_TRAINING_CONSENT = "portrait-background-v1-2026-08-06"
private const val PROPOSALS = "/api/v1/conversations/{conversationId}/post-proposals"

fun arkRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    val views = server.views

    // ---- account: export and deletion ------------------------------------------------------

    api(server, Get, "/api/v1/me/export") {
        synchronized(world) {
            val conversations = world.conversationsOf(userId)
            JSONObject()
                .put("exportedAt", now())
                .put("user", views.user(user, userId))
                .put("conversations", JSONArray(conversations.map {
                    JSONObject().put("id", it.getString("id")).put("kind", it.optString("kind")).put("title", views.title(it, userId))
                }))
                .put("messages", JSONArray(conversations.flatMap { world.visibleMessages(it.getString("id"), viewerId = userId) }
                    .filter { it.optString("senderId") == userId }
                    .map { JSONObject().put("conversationId", it.getString("conversationId")).put("id", it.getString("id")).put("text", it.optString("text")).put("createdAt", it.optString("createdAt")) }))
                .put("media", JSONArray(world.root("media").objects().filter { it.optString("ownerId") == userId }.map {
                    JSONObject().put("id", it.getString("id")).put("title", it.optString("title")).put("kind", it.optString("kind"))
                }))
                .put("mailbox", user.text("mailbox").ifEmpty { null } ?: JSONObject.NULL)
                .put("blogMaterials", JSONArray(world.root("blogMaterials").objects().filter { it.optString("authorId") == userId }.map {
                    JSONObject().put("id", it.getString("id")).put("title", it.optString("title")).put("status", it.optString("status"))
                }))
        }
    }

    // With account security set up, the token of a confirmed "delete_account" protected action is needed.
    api(server, Delete, "/api/v1/me/account") {
        val memberOf = synchronized(world) {
            if (!world.checkPassword(user, body.text("password"))) throw ApiError(403, "Неверный пароль", "invalid_credentials")
            requireSecurityToken(world, user, body.text("securityToken"), "delete_account")
            world.sessions.keySet().toList().filter { world.sessions.getJSONObject(it).optString("userId") == userId }.forEach { world.sessions.remove(it) }
            val groups = world.conversationsOf(userId).filter { it.optString("kind") in setOf("group", "channel") }
            groups.forEach { it.obj("members").remove(userId) }
            world.root("media").objects().filter { it.optString("ownerId") == userId }.forEach { world.root("media").remove(it.getString("id")) }
            world.root("mailDeliveries").objects().filter { it.optString("ownerId") == userId }.forEach { world.root("mailDeliveries").remove(it.getString("id")) }
            world.root("blogs").objects().filter { it.optString("ownerId") == userId }.forEach { world.root("blogs").remove(it.getString("id")) }
            world.users.remove(userId)
            world.changed()
            groups.map { it.getString("id") to world.memberIds(it) }
        }
        memberOf.forEach { (id, members) ->
            server.live.publishEach(members) { memberId ->
                JSONObject().put("type", "conversation.changed").put("conversationId", id).put("reason", "member_left")
                    .put("conversation", views.conversation(world.conversation(id)!!, memberId))
            }
        }
        JSONObject().put("ok", true).put("deleted", true)
    }

    // An uploaded file nobody uses yet (a failed media upload cleans up after itself).
    api(server, Delete, "/api/v1/attachments/{attachmentId}") {
        val id = path("attachmentId")
        synchronized(world) {
            val attachment = world.attachment(id)?.takeIf { it.optString("ownerId") == userId } ?: notFound("Вложение не найдено")
            val inMedia = world.root("media").objects().any { it.optString("attachmentId") == id }
            if (attachment.arr("conversationIds").length() > 0 || inMedia) throw ApiError(409, "Вложение уже используется", "attachment_in_use")
            world.attachments.remove(id)
            world.changed()
        }
        File(server.state.attachments, id).delete()
        JSONObject().put("ok", true)
    }

    // ---- blogs -----------------------------------------------------------------------------

    fun blogs() = world.root("blogs")
    fun materials() = world.root("blogMaterials")
    fun blogOf(ownerId: String): JSONObject? = blogs().objects().firstOrNull { it.optString("ownerId") == ownerId }

    fun blogView(blog: JSONObject, viewerId: String): JSONObject {
        val owner = views.userById(blog.getString("ownerId"), viewerId)
        val published = materials().objects().count { it.optString("blogId") == blog.getString("id") && it.optString("status") == "published" }
        val members = world.squadMemberIds(blog)
        val view = JSONObject()
            .put("owner", JSONObject().put("id", owner.optString("id")).put("handle", owner.optString("handle")).put("displayName", owner.optString("displayName")))
            .put("mine", blog.getString("ownerId") == viewerId)
            .put("member", viewerId in members)
            .put("subscribed", blog.arr("subscribers").stringList().contains(viewerId))
            .put("subscriberCount", blog.arr("subscribers").length())
            .put("publishedCount", published)
            .put("memberCount", members.size)
            .put("categories", blog.optJSONArray("categories") ?: JSONArray())
        for (key in listOf("id", "handle", "title", "description", "kind", "isSquad", "ratingPolicy", "composition", "accentHex",
            "inheritTheme", "reactionsEnabled", "phone", "websiteUrl", "links", "discussionConversationId", "createdAt", "updatedAt")) {
            blog.opt(key)?.let { view.put(key, it) }
        }
        for (key in listOf("avatar", "cover")) world.attachment(blog.text("${key}AttachmentId"))?.let { view.put(key, views.attachment(it)) }
        return view
    }

    fun materialView(material: JSONObject, viewerId: String): JSONObject {
        val view = JSONObject(material.toString())
        val reactions = material.obj("reactionsBy")
        val votes = material.obj("votesBy")
        for (key in listOf("reactionsBy", "progressBy", "votesBy")) view.remove(key)
        view.put("reactions", JSONArray(reactions.keySet().groupBy { reactions.getString(it) }.map { (reaction, users) -> JSONObject().put("reaction", reaction).put("count", users.size) }))
            .put("myReaction", reactions.optString(viewerId))
        material.obj("progressBy").optJSONObject(viewerId)?.let { view.put("progress", it) }
        if (material.optString("materialType") == "poll") {
            val options = material.optJSONObject("metadata")?.optJSONArray("options")?.length() ?: 0
            view.put("pollResults", JSONObject().put("counts", JSONArray((0 until options).map { index -> votes.keySet().count { votes.optInt(it) == index } }))
                .put("myOption", votes.optInt(viewerId, -1)).put("total", votes.length()).put("closed", material.optJSONObject("metadata")?.optBoolean("closed") == true))
        }
        view.put("attachments", JSONArray(material.arr("attachments").objects().mapNotNull { ref ->
            world.attachment(ref.optString("id"))?.let { views.attachment(it).put("role", ref.optString("role")).put("caption", ref.optString("caption")).put("altText", ref.optString("altText")) }
        }))
        material.text("seriesId").takeIf { it.isNotEmpty() }?.let { world.root("blogSeries").optJSONObject(it) }?.let {
            view.put("series", JSONObject().put("id", it.getString("id")).put("title", it.optString("title")))
        }
        blogs().optJSONObject(material.optString("blogId"))?.let { view.put("blog", blogView(it, viewerId)) }
        return view.put("mine", material.optString("authorId") == viewerId)
    }

    fun fillBlog(blog: JSONObject, body: JSONObject, userId: String) {
        for (key in listOf("title", "description", "kind", "ratingPolicy", "composition", "accentHex", "phone", "websiteUrl")) {
            if (body.has(key)) blog.put(key, body.text(key).trim())
        }
        for (key in listOf("inheritTheme", "reactionsEnabled")) if (body.has(key)) blog.put(key, body.optBoolean(key))
        body.optJSONArray("links")?.let { blog.put("links", it) }
        body.optJSONArray("categories")?.let { blog.put("categories", it) }
        // The avatar and cover are the owner's uploads (null takes one away); readers of the blog may open them.
        for (key in listOf("avatarAttachmentId", "coverAttachmentId")) if (body.has(key)) {
            body.text(key).takeIf { it.isNotEmpty() }?.let { id -> (world.attachment(id)?.takeIf { world.canRead(it, userId) } ?: notFound("Вложение не найдено")).put("public", true) }
            blog.put(key, body.text(key))
        }
        if (blog.text("title").isBlank()) badRequest("Укажите название блога", "invalid_title")
        blog.put("updatedAt", now())
    }

    api(server, Post, "/api/v1/blogs") {
        synchronized(world) {
            blogOf(userId)?.let { existing ->
                if (body.text("creationId").isNotBlank() && existing.optString("creationId") == body.text("creationId")) return@api JSONObject().put("blog", blogView(existing, userId))
                throw ApiError(409, "Блог уже создан", "blog_exists")
            }
            val handle = body.text("handle").trim().removePrefix("@").lowercase()
            if (!Regex("[a-z0-9_.]{3,32}").matches(handle)) badRequest("Адрес блога: 3–32 латинские буквы, цифры, точки, подчёркивания", "invalid_handle")
            if (blogs().objects().any { it.optString("handle") == handle }) throw ApiError(409, "Этот адрес уже занят", "handle_taken")
            val blog = JSONObject().put("id", newId()).put("ownerId", userId).put("handle", handle).put("creationId", body.text("creationId"))
                .put("isSquad", body.optBoolean("squadMode")).put("createdAt", now())
            fillBlog(blog, body, userId)
            blogs().put(blog.getString("id"), blog)
            world.changed()
            JSONObject().put("blog", blogView(blog, userId))
        }
    }

    // No blog yet is a 404 without text: the owner's editor then opens empty (it looks for "404").
    // A squad's member works in that squad (squad_id / squadId; members in SquadRoutes.kt).
    fun Request.ownBlog(): JSONObject = (query("squad_id") ?: body.text("squadId").ifBlank { null })?.let { id ->
        blogs().optJSONObject(id)?.takeIf { it.optBoolean("isSquad") && userId in world.squadMemberIds(it) }
    } ?: blogOf(userId) ?: throw ApiError(404, "", "blog_not_found")

    api(server, Get, "/api/v1/blogs/me") {
        synchronized(world) {
            val blog = ownBlog()
            JSONObject()
                .put("blog", blogView(blog, userId))
                .put("materials", JSONArray(materials().objects().filter { it.optString("blogId") == blog.getString("id") && it.optString("status") != "deleted" }
                    .sortedByDescending { it.optString("updatedAt") }.map { materialView(it, userId) }))
                .put("series", JSONArray(world.root("blogSeries").objects().filter { it.optString("blogId") == blog.getString("id") }))
        }
    }

    api(server, Put, "/api/v1/blogs/me") {
        synchronized(world) {
            val blog = ownBlog()
            fillBlog(blog, body, userId)
            world.changed()
            JSONObject().put("blog", blogView(blog, userId))
        }
    }

    api(server, Post, "/api/v1/blogs/me/series") {
        synchronized(world) {
            val blog = ownBlog()
            if (body.text("title").isBlank()) badRequest("Укажите название серии", "invalid_title")
            val series = JSONObject().put("id", newId()).put("blogId", blog.getString("id")).put("title", body.text("title").trim())
                .put("slug", body.text("slug")).put("description", body.text("description")).put("visibility", body.optString("visibility", "public"))
                .put("createdAt", now())
            world.root("blogSeries").put(series.getString("id"), series)
            world.changed()
            JSONObject(series.toString()).put("series", series)
        }
    }

    fun fillMaterial(material: JSONObject, body: JSONObject, userId: String) {
        for (key in listOf("materialType", "scene", "title", "summary", "body", "mediaLayout", "visibility", "sourceUrl", "sourceTitle", "rightsBasis")) {
            if (body.has(key)) material.put(key, body.text(key))
        }
        for (key in listOf("allowComments", "allowCopy", "aiDisclosure", "commercial")) if (body.has(key)) material.put(key, body.optBoolean(key))
        for (key in listOf("blocks", "entities")) body.optJSONArray(key)?.let { material.put(key, it) }
        body.optJSONObject("metadata")?.let { material.put("metadata", it) }
        material.put("seriesId", body.text("seriesId"))
        material.put("scheduledAt", body.text("scheduledAt").ifEmpty { null } ?: JSONObject.NULL)
        body.optJSONArray("attachments")?.let { refs ->
            refs.objects().forEach { ref ->
                world.attachment(ref.optString("id"))?.takeIf { world.canRead(it, userId) } ?: notFound("Вложение не найдено")
            }
            material.put("attachments", refs)
        }
        if (material.text("title").isBlank() && material.optString("materialType") != "poll") badRequest("Укажите заголовок", "invalid_title")
        material.put("updatedAt", now()).put("version", material.optInt("version") + 1)
    }

    api(server, Post, BLOG_MATERIALS) {
        synchronized(world) {
            val blog = ownBlog()
            val clientId = body.text("clientId")
            materials().objects().firstOrNull { clientId.isNotBlank() && it.optString("clientId") == clientId && it.optString("authorId") == userId }
                ?.let { return@api JSONObject().put("material", materialView(it, userId)) }
            val material = JSONObject().put("id", newId()).put("blogId", blog.getString("id")).put("authorId", userId).put("clientId", clientId)
                .put("status", "draft").put("createdAt", now())
            fillMaterial(material, body, userId)
            materials().put(material.getString("id"), material)
            world.changed()
            JSONObject().put("material", materialView(material, userId))
        }
    }

    fun Request.ownMaterial(): JSONObject =
        materials().optJSONObject(path("materialId"))?.takeIf { it.optString("authorId") == userId && it.optString("status") != "deleted" }
            ?: notFound("Материал не найден")

    api(server, Put, "$BLOG_MATERIALS/{materialId}") {
        synchronized(world) {
            val material = ownMaterial()
            if (body.has("version") && body.optInt("version") != material.optInt("version")) throw ApiError(409, "Материал изменён в другом окне. Обновите его.", "version_conflict")
            fillMaterial(material, body, userId)
            world.changed()
            JSONObject().put("material", materialView(material, userId))
        }
    }

    api(server, Post, "$BLOG_MATERIALS/{materialId}/publish") {
        synchronized(world) {
            val material = ownMaterial()
            if (material.optString("status") == "archived") badRequest("Материал в архиве", "material_archived")
            material.put("status", "published").put("publishedAt", material.text("publishedAt").ifEmpty { now() }).put("updatedAt", now())
            // Readers of a published material may open its files.
            material.arr("attachments").objects().forEach { world.attachment(it.optString("id"))?.put("public", true) }
            world.changed()
            JSONObject().put("material", materialView(material, userId))
        }
    }

    api(server, Post, "$BLOG_MATERIALS/{materialId}/archive") {
        synchronized(world) {
            val material = ownMaterial().put("status", "archived").put("updatedAt", now())
            world.changed()
            JSONObject().put("material", materialView(material, userId))
        }
    }

    api(server, Get, "/api/v1/blog-materials/{materialId}") {
        synchronized(world) {
            val material = materials().optJSONObject(path("materialId"))
                ?.takeIf { it.optString("status") == "published" || it.optString("authorId") == userId } ?: notFound("Публикация недоступна")
            JSONObject().put("material", materialView(material, userId))
        }
    }

    api(server, Post, "$BLOG_MATERIALS/{materialId}/poll/close") {
        synchronized(world) {
            val material = ownMaterial()
            if (material.optString("materialType") != "poll") badRequest("Это не опрос")
            material.obj("metadata").put("closed", true)
            world.changed()
            JSONObject().put("material", materialView(material, userId))
        }
    }

    // A reader's reaction, reading progress and poll vote on a published material.
    fun Request.readable(): JSONObject =
        materials().optJSONObject(path("materialId"))?.takeIf { it.optString("status") == "published" } ?: notFound("Публикация недоступна")

    api(server, Put, "/api/v1/blog-materials/{materialId}/reaction") {
        synchronized(world) {
            val material = readable()
            val reaction = body.text("reaction")
            if (reaction.isEmpty()) material.obj("reactionsBy").remove(userId)
            else if (reaction.length > 16) badRequest("Недопустимая реакция") else material.obj("reactionsBy").put(userId, reaction)
            world.changed()
            JSONObject().put("material", materialView(material, userId))
        }
    }

    api(server, Put, "/api/v1/blog-materials/{materialId}/progress") {
        synchronized(world) {
            val material = readable()
            material.obj("progressBy").put(userId, JSONObject().put("positionKind", body.optString("positionKind", "percent"))
                .put("positionValue", body.optLong("positionValue")).put("completed", body.optBoolean("completed")).put("updatedAt", now()))
            world.changed()
            JSONObject().put("material", materialView(material, userId))
        }
    }

    api(server, Put, "/api/v1/blog-materials/{materialId}/poll/vote") {
        synchronized(world) {
            val material = readable()
            val metadata = material.optJSONObject("metadata") ?: JSONObject()
            if (material.optString("materialType") != "poll") badRequest("Это не опрос")
            if (metadata.optBoolean("closed")) throw ApiError(409, "Опрос завершён", "poll_closed")
            val index = body.optInt("optionIndex", -1)
            if (index !in 0 until (metadata.optJSONArray("options")?.length() ?: 0)) badRequest("Нет такого варианта")
            material.obj("votesBy").put(userId, index)
            world.changed()
            JSONObject().put("material", materialView(material, userId))
        }
    }

    // The blog discovery feed: published materials of the world's blogs, newest first; squad_only
    // keeps squad blogs, query matches the blog or material title.
    api(server, Get, "/api/v1/blogs/feed") {
        val text = query("query").orEmpty().trim().lowercase()
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 50
        synchronized(world) {
            val items = materials().objects()
                .filter { it.optString("status") == "published" }
                .mapNotNull { material -> blogs().optJSONObject(material.optString("blogId"))?.let { it to material } }
                .filter { (blog, _) -> query("squad_only") != "true" || blog.optBoolean("isSquad") }
                .filter { (blog, material) -> text.isEmpty() || blog.optString("title").lowercase().contains(text) || material.optString("title").lowercase().contains(text) }
                .sortedByDescending { (_, material) -> material.optString("publishedAt") }
            val page = items.drop(offset).take(limit)
            JSONObject()
                .put("items", JSONArray(page.map { (blog, material) -> JSONObject().put("blog", blogView(blog, userId)).put("material", materialView(material, userId)) }))
                .put("blogs", JSONArray(page.map { (blog, _) -> blog.getString("id") }.distinct().map { id -> blogView(blogs().getJSONObject(id), userId) }))
                .put("hasMore", offset + page.size < items.size)
                .put("nextOffset", offset + page.size)
        }
    }

    api(server, Get, "/api/v1/blogs/{handle}") {
        val handle = path("handle").removePrefix("@").lowercase()
        synchronized(world) {
            val blog = blogs().objects().firstOrNull { it.optString("handle") == handle || it.optString("id") == handle } ?: notFound("Блог не найден")
            JSONObject()
                .put("blog", blogView(blog, userId))
                .put("materials", JSONArray(materials().objects()
                    .filter { it.optString("blogId") == blog.getString("id") && it.optString("status") == "published" }
                    .sortedByDescending { it.optString("publishedAt") }.map { materialView(it, userId) }))
        }
    }

    // The blogs and squads listed under Сквад, newest first.
    api(server, Get, "/api/v1/blogs") {
        synchronized(world) { JSONObject().put("items", JSONArray(blogs().objects().sortedByDescending { it.optString("createdAt") }.map { blogView(it, userId) })) }
    }

    fun Request.blog(): JSONObject = blogs().optJSONObject(path("blogId")) ?: notFound("Блог не найден")

    for (method in listOf(Post, Delete)) {
        api(server, method, "/api/v1/blogs/{blogId}/subscription") {
            synchronized(world) {
                val blog = blog()
                val subscribers = blog.arr("subscribers").stringList() - userId
                blog.put("subscribers", JSONArray(if (method == Post) subscribers + userId else subscribers))
                world.changed()
                JSONObject().put("blog", blogView(blog, userId))
            }
        }
    }

    // The blog's discussion: a group of the owner's that a reader joins.
    api(server, Post, "/api/v1/blogs/{blogId}/discussion") {
        synchronized(world) {
            val blog = blog()
            val chat = blog.text("discussionConversationId").takeIf { it.isNotEmpty() }?.let(world::conversation)
                ?: world.createConversation("group", "Обсуждение: ${blog.optString("title")}", blog.getString("ownerId"), emptyList())
            blog.put("discussionConversationId", chat.getString("id"))
            world.addMember(chat, userId)
            world.changed()
            JSONObject().put("conversation", views.conversation(chat, userId))
        }
    }

    // ---- media playlists and the media discussion setting ----------------------------------

    fun playlists() = world.root("mediaPlaylists")
    fun playlistView(playlist: JSONObject): JSONObject {
        val ids = playlist.arr("mediaIds").stringList().filter { world.root("media").has(it) }
        return JSONObject().put("id", playlist.getString("id")).put("name", playlist.optString("name")).put("title", playlist.optString("name"))
            .put("mediaIds", JSONArray(ids)).put("itemCount", ids.size).put("createdAt", playlist.optString("createdAt"))
    }
    fun Request.ownPlaylist(): JSONObject =
        playlists().optJSONObject(path("playlistId"))?.takeIf { it.optString("ownerId") == userId } ?: notFound("Плейлист не найден")
    fun Request.playlistName(): String = body.text("name").trim().also {
        if (it.isEmpty() || it.length > 80) badRequest("Название плейлиста: от 1 до 80 символов", "invalid_name")
    }

    api(server, Get, PLAYLISTS) {
        synchronized(world) {
            val items = JSONArray(playlists().objects().filter { it.optString("ownerId") == userId }.sortedBy { it.optString("createdAt") }.map(::playlistView))
            JSONObject().put("items", items).put("playlists", items)
        }
    }

    api(server, Post, PLAYLISTS) {
        synchronized(world) {
            val playlist = JSONObject().put("id", newId()).put("ownerId", userId).put("name", playlistName()).put("mediaIds", JSONArray()).put("createdAt", now())
            playlists().put(playlist.getString("id"), playlist)
            world.changed()
            playlistView(playlist).let { JSONObject(it.toString()).put("playlist", it) }
        }
    }

    api(server, Patch, "$PLAYLISTS/{playlistId}") {
        synchronized(world) {
            val playlist = ownPlaylist().put("name", playlistName())
            world.changed()
            playlistView(playlist).let { JSONObject(it.toString()).put("playlist", it) }
        }
    }

    api(server, Delete, "$PLAYLISTS/{playlistId}") {
        synchronized(world) { playlists().remove(ownPlaylist().getString("id")); world.changed() }
        JSONObject().put("ok", true)
    }

    api(server, Post, "$PLAYLISTS/{playlistId}/items") {
        synchronized(world) {
            val playlist = ownPlaylist()
            val mediaId = body.text("mediaItemId")
            world.root("media").optJSONObject(mediaId)?.takeIf { it.optString("ownerId") == userId } ?: notFound("Медиа не найдено")
            if (mediaId !in playlist.arr("mediaIds").stringList()) playlist.arr("mediaIds").put(mediaId)
            world.changed()
            playlistView(playlist).let { JSONObject(it.toString()).put("playlist", it) }
        }
    }

    api(server, Delete, "$PLAYLISTS/{playlistId}/items/{mediaId}") {
        synchronized(world) {
            val playlist = ownPlaylist()
            playlist.put("mediaIds", JSONArray(playlist.arr("mediaIds").stringList() - path("mediaId")))
            world.changed()
            playlistView(playlist).let { JSONObject(it.toString()).put("playlist", it) }
        }
    }

    /** The owner's media discussion: a group of the owner's; each item's comments are the thread of its card message there. */
    fun mediaDiscussion(owner: JSONObject): JSONObject {
        owner.text("mediaDiscussionId").takeIf { it.isNotEmpty() }?.let(world::conversation)?.let { return it }
        val chat = world.createConversation("group", "Обсуждение медиатеки: ${owner.optString("displayName")}", owner.getString("id"), emptyList())
        owner.put("mediaDiscussionId", chat.getString("id"))
        world.changed()
        return chat
    }
    fun mediaRoot(owner: JSONObject, item: JSONObject): JSONObject {
        item.text("rootMessageId").takeIf { it.isNotEmpty() }?.let(world::message)?.let { return it }
        val root = world.appendMessage(mediaDiscussion(owner), owner.getString("id"), JSONObject().put("text", item.optString("title")))
        item.put("rootMessageId", root.getString("id"))
        return root
    }

    api(server, Post, "/api/v1/media/{mediaId}/comments/thread") {
        synchronized(world) {
            val item = world.root("media").optJSONObject(path("mediaId"))
                ?.takeIf { it.optString("ownerId") == userId || it.optString("visibility") == "profile" } ?: notFound("Медиа не найдено")
            val owner = world.userById(item.getString("ownerId")) ?: notFound("Медиа не найдено")
            val root = mediaRoot(owner, item)
            val chat = mediaDiscussion(owner)
            world.addMember(chat, userId)
            val mine = owner.getString("id") == userId
            server.commentThread("media", item.optString("title"), chat, root, userId, mine || owner.optBoolean("mediaDiscussionEnabled", true), mine)
        }
    }

    // A published material's comments: the thread of its card message in the blog's discussion group (the owner's).
    api(server, Post, "/api/v1/blogs/{handle}/materials/{materialId}/comments/thread") {
        synchronized(world) {
            val material = readable()
            if (!material.optBoolean("allowComments", true)) forbidden("Комментарии к публикации выключены")
            val blog = blogs().optJSONObject(material.optString("blogId")) ?: notFound("Блог не найден")
            val ownerId = blog.getString("ownerId")
            val chat = blog.text("discussionConversationId").takeIf { it.isNotEmpty() }?.let(world::conversation)
                ?: world.createConversation("group", "Обсуждение: ${blog.optString("title")}", ownerId, emptyList()).also { blog.put("discussionConversationId", it.getString("id")) }
            val root = material.text("rootMessageId").takeIf { it.isNotEmpty() }?.let(world::message)
                ?: world.appendMessage(chat, ownerId, JSONObject().put("text", material.optString("title"))).also { material.put("rootMessageId", it.getString("id")) }
            world.addMember(chat, userId)
            server.commentThread("blog_material", material.optString("title"), chat, root, userId, true, ownerId == userId)
        }
    }

    api(server, Post, "/api/v1/users/{userId}/media-discussion/join") {
        synchronized(world) {
            val owner = world.userById(path("userId")) ?: notFound("Пользователь не найден")
            if (owner.getString("id") != userId && world.root("media").objects().none { it.optString("ownerId") == owner.getString("id") && it.optString("visibility") == "profile" }) {
                notFound("Обсуждение медиатеки недоступно")
            }
            val chat = mediaDiscussion(owner)
            world.addMember(chat, userId)
            views.conversation(chat, userId).let { JSONObject(it.toString()).put("conversation", it) }
        }
    }

    api(server, Get, "/api/v1/me/media-discussion") {
        synchronized(world) { JSONObject().put("enabled", user.optBoolean("mediaDiscussionEnabled", true)) }
    }

    api(server, Patch, "/api/v1/me/media-discussion") {
        synchronized(world) {
            user.put("mediaDiscussionEnabled", body.optBoolean("enabled"))
            world.changed()
            JSONObject().put("enabled", user.optBoolean("mediaDiscussionEnabled"))
        }
    }

    // ---- channel post proposals ------------------------------------------------------------

    fun proposals() = world.root("postProposals")
    fun proposalView(proposal: JSONObject, viewerId: String): JSONObject {
        val author = views.userById(proposal.getString("authorId"), viewerId)
        return JSONObject(proposal.toString()).put("author", author)
    }
    fun Request.channel(): JSONObject {
        val channel = world.requireMember(path("conversationId"), userId)
        if (channel.optString("kind") != "channel") badRequest("Предложить запись можно только в канал")
        return channel
    }

    api(server, Post, PROPOSALS) {
        val (proposal, managers) = synchronized(world) {
            val channel = channel()
            val clientId = body.text("clientId")
            proposals().objects().firstOrNull { clientId.isNotBlank() && it.optString("clientId") == clientId && it.optString("authorId") == userId }
                ?.let { return@api proposalView(it, userId) }
            val attachmentIds = (body.optJSONArray("attachmentIds") ?: JSONArray()).stringList()
            attachmentIds.forEach { id -> world.attachment(id)?.takeIf { world.canRead(it, userId) } ?: notFound("Вложение не найдено") }
            if (body.text("text").isBlank() && attachmentIds.isEmpty() && body.optJSONObject("poll") == null) badRequest("Пустое предложение", "empty_message")
            val proposal = JSONObject().put("id", newId()).put("clientId", clientId).put("channelId", channel.getString("id")).put("authorId", userId)
                .put("text", body.text("text")).put("attachmentIds", JSONArray(attachmentIds))
                .put("spoilerAttachmentIds", body.optJSONArray("spoilerAttachmentIds") ?: JSONArray())
                .put("entities", body.optJSONArray("entities") ?: JSONArray()).put("mediaLayout", body.optString("mediaLayout", "grid"))
                .put("status", "pending").put("createdAt", now())
            body.optJSONObject("poll")?.let { proposal.put("poll", it) }
            body.text("scheduledAt").takeIf { it.isNotBlank() }?.let { proposal.put("scheduledAt", it) }
            proposals().put(proposal.getString("id"), proposal)
            world.changed()
            proposal to world.memberIds(channel).filter { world.canManage(channel, it) }
        }
        server.live.publishEach(managers) { memberId ->
            JSONObject().put("type", "conversation.changed").put("conversationId", proposal.getString("channelId")).put("reason", "post_proposal")
                .put("conversation", views.conversation(world.conversation(proposal.getString("channelId"))!!, memberId))
        }
        synchronized(world) { proposalView(proposal, userId) }
    }

    api(server, Get, PROPOSALS) {
        synchronized(world) {
            val channel = channel()
            if (!world.canManage(channel, userId)) forbidden()
            JSONArray(proposals().objects().filter { it.optString("channelId") == channel.getString("id") && it.optString("status") == "pending" }
                .sortedBy { it.optString("createdAt") }.map { proposalView(it, userId) })
        }
    }

    fun Request.pendingProposal(channel: JSONObject): JSONObject {
        if (!world.canManage(channel, userId)) forbidden()
        return proposals().optJSONObject(path("proposalId"))
            ?.takeIf { it.optString("channelId") == channel.getString("id") && it.optString("status") == "pending" }
            ?: notFound("Предложение не найдено")
    }

    api(server, Post, "$PROPOSALS/{proposalId}/publish") {
        val (channelId, messageId) = synchronized(world) {
            val channel = channel()
            val proposal = pendingProposal(channel)
            val fields = JSONObject().put("clientId", newId())
            for (key in listOf("text", "attachmentIds", "spoilerAttachmentIds", "entities", "mediaLayout", "poll")) proposal.opt(key)?.let { fields.put(key, it) }
            proposal.optJSONArray("attachmentIds")?.stringList()?.forEach { world.attachment(it)?.arr("conversationIds")?.put(channel.getString("id")) }
            // The post appears under its author's name, published now by the administrator's decision.
            val message = world.appendMessage(channel, proposal.getString("authorId"), fields)
            proposal.put("status", "published").put("messageId", message.getString("id")).put("decidedBy", userId).put("decidedAt", now())
            world.changed()
            channel.getString("id") to message.getString("id")
        }
        server.live.publishEach(synchronized(world) { world.memberIds(world.conversation(channelId)!!) }) { memberId ->
            JSONObject().put("type", "message.new").put("conversationId", channelId)
                .put("message", views.message(world.message(messageId)!!, memberId))
                .put("conversation", views.conversation(world.conversation(channelId)!!, memberId))
        }
        JSONObject().put("ok", true).put("messageId", messageId)
    }

    api(server, Post, "$PROPOSALS/{proposalId}/reject") {
        synchronized(world) {
            val proposal = pendingProposal(channel()).put("status", "rejected").put("decidedBy", userId).put("decidedAt", now())
            world.changed()
            proposalView(proposal, userId)
        }
    }

    // An administrator with delete_messages removes an author's messages, optionally bans the author
    // and files a spam report.
    api(server, Post, "/api/v1/conversations/{conversationId}/authors/{authorId}/moderate") {
        val id = path("conversationId")
        val authorId = path("authorId")
        val (deleted, members) = synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (conversation.optString("kind") !in setOf("channel", "group") || "delete_messages" !in world.permissions(conversation, userId)) forbidden()
            if (authorId == userId) badRequest("Нельзя применить к себе")
            val messages = world.messageList(id).objects().filter { it.optString("senderId") == authorId && !it.optBoolean("deleted") }
            messages.forEach { it.put("deleted", true).put("deletedAt", now()).put("cursor", world.nextCursor()) }
            val members = world.memberIds(conversation)
            if (body.optBoolean("blockUser")) {
                if (world.memberOf(conversation, authorId)?.optString("role") == "owner") forbidden("Владельца нельзя заблокировать")
                conversation.obj("members").remove(authorId)
                conversation.obj("bans").put(authorId, now())
            }
            if (body.optBoolean("reportSpam")) {
                val reportId = newId()
                world.root("reports").put(reportId, JSONObject().put("id", reportId).put("reporterId", userId).put("targetType", "user").put("targetId", authorId)
                    .put("reason", "spam").put("details", "").put("createdAt", now()).put("status", "received"))
            }
            world.changed()
            messages.map { Triple(it.getString("id"), it.optLong("sequence"), it.text("threadPostId")) } to members
        }
        deleted.forEach { (messageId, sequence, root) ->
            server.live.publishEach(members) {
                JSONObject().put("type", if (root.isEmpty()) "message.deleted" else "thread.message.deleted").put("conversationId", id)
                    .put("messageId", messageId).put("sequence", sequence).also { e -> if (root.isNotEmpty()) e.put("rootMessageId", root).put("threadPostId", root) }
            }
        }
        if (body.optBoolean("blockUser")) {
            server.live.publish(authorId, JSONObject().put("type", "conversation.changed").put("conversationId", id).put("reason", "removed"))
        }
        JSONObject().put("deletedCount", deleted.size).put("blocked", body.optBoolean("blockUser"))
    }

    // ---- moderation: own reports, decisions, appeals, the moderators' queue ----------------

    fun isModerator(user: JSONObject) = user.optString("role") == "admin" ||
        user.optJSONArray("adminPermissions")?.stringList().orEmpty().any { it.startsWith("moderate") }
    fun decisions() = world.root("moderationDecisions")

    api(server, Get, "/api/v1/me/reports") {
        synchronized(world) {
            JSONArray(world.root("reports").objects().filter { it.optString("reporterId") == userId }.sortedByDescending { it.optString("createdAt") })
        }
    }

    api(server, Get, "/api/v1/me/moderation/decisions") {
        synchronized(world) {
            JSONArray(decisions().objects().filter { it.optString("subjectId") == userId }.sortedByDescending { it.optString("decidedAt") })
        }
    }

    api(server, Post, "/api/v1/moderation/appeals") {
        synchronized(world) {
            val decision = decisions().optJSONObject(body.text("caseId"))?.takeIf { it.optString("subjectId") == userId } ?: notFound("Дело не найдено")
            if (decision.has("appeal")) throw ApiError(409, "Апелляция по этому делу уже подана", "appeal_exists")
            if (body.text("reason").isBlank()) badRequest("Укажите основания", "invalid_reason")
            decision.put("appeal", JSONObject().put("status", "submitted").put("reason", body.text("reason")).put("createdAt", now()))
            world.changed()
            JSONObject(decision.toString())
        }
    }

    api(server, Get, "/api/v1/moderation/reports") {
        val status = query("status")
        synchronized(world) {
            if (!isModerator(user)) forbidden()
            JSONArray(world.root("reports").objects().filter { status == null || it.optString("status") == status || (status == "pending" && it.optString("status") == "received") }
                .map { JSONObject(it.toString()).put("reporter", views.userById(it.optString("reporterId"), userId)) })
        }
    }

    api(server, Put, "/api/v1/moderation/reports/{reportId}") {
        synchronized(world) {
            if (!isModerator(user)) forbidden()
            val report = world.root("reports").optJSONObject(path("reportId")) ?: notFound("Жалоба не найдена")
            decideReport(server, report, body.text("status").ifBlank { badRequest("Укажите решение") }, body.text("note"))
            JSONObject(report.toString())
        }
    }

    // ---- the account's message background (one: a new upload replaces it), own emojis ---------

    fun backgroundView(owner: JSONObject): JSONObject? = views.background(owner)
    fun Request.ownBackground(): JSONObject =
        user.optJSONObject("messageBackground")?.takeIf { it.optString("id") == path("backgroundId") } ?: notFound("Подложка не найдена")

    api(server, Get, "/api/v1/me/message-backgrounds") {
        synchronized(world) { JSONObject().put("items", JSONArray(listOfNotNull(backgroundView(user)))) }
    }

    api(server, Post, "/api/v1/me/message-backgrounds", multipart = true) {
        val attachment = receiveUpload(this)
        synchronized(world) {
            if (!attachment.optString("mimeType").startsWith("image/")) {
                // A refused upload leaves nothing behind for a lookup by its upload id.
                world.attachments.remove(attachment.getString("id")); File(server.state.attachments, attachment.getString("id")).delete()
                badRequest("Нужно изображение", "invalid_image")
            }
            attachment.put("public", true)
            user.put("messageBackground", JSONObject().put("id", newId()).put("attachmentId", attachment.getString("id"))
                .put("name", attachment.optString("name").substringBeforeLast('.').take(80)).put("createdAt", now()))
            world.changed()
            backgroundView(user)!!.let { JSONObject(it.toString()).put("background", it) }
        }
    }

    api(server, Put, "/api/v1/me/message-backgrounds/{backgroundId}") {
        synchronized(world) {
            val name = body.text("name").trim()
            if (name.isEmpty() || name.length > 80) badRequest("Введите название до 80 символов", "invalid_name")
            ownBackground().put("name", name)
            world.changed()
            backgroundView(user)!!.let { JSONObject(it.toString()).put("background", it) }
        }
    }

    api(server, Delete, "/api/v1/me/message-backgrounds/{backgroundId}") {
        synchronized(world) { ownBackground(); user.remove("messageBackground"); world.changed() }
        JSONObject().put("ok", true)
    }

    api(server, Get, "/api/v1/message-backgrounds/{backgroundId}") {
        val id = path("backgroundId")
        synchronized(world) {
            world.users.objects().firstOrNull { it.optJSONObject("messageBackground")?.optString("id") == id }?.let(::backgroundView)
                ?: notFound("Подложка не найдена")
        }
    }

    // Own emojis come with Premium or Business; no account of this stand-in has either, so adding one is refused.
    api(server, Post, "/api/v1/me/custom-emojis", multipart = true) {
        requireUser()
        throw ApiError(403, "Свои эмодзи доступны с тарифом Premium или Business", "premium_required")
    }

    // ---- pictures given for AI training, with the consent version they were given under ----

    fun trainingItems() = world.root("aiTrainingBackgrounds")

    api(server, Get, "/api/v1/me/ai-training/backgrounds") {
        synchronized(world) {
            JSONObject()
                .put("items", JSONArray(trainingItems().objects().filter { it.optString("ownerId") == userId && it.optString("reviewStatus") != "revoked" }
                    .sortedByDescending { it.optString("createdAt") }))
                .put("consentVersion", AI_TRAINING_CONSENT)
                .put("consentText", "")
        }
    }

    api(server, Post, "/api/v1/me/ai-training/backgrounds", multipart = true) {
        requireUser()
        val attachmentId = newId()
        val target = File(server.state.attachments, attachmentId)
        var consent = ""
        var name = "image"
        var mime = ""
        var size = -1L
        call.receiveMultipart(formFieldLimit = 20L * 1024 * 1024).forEachPart { part ->
            if (part is PartData.FormItem && part.name == "consent_version") consent = part.value
            if (part is PartData.FileItem && part.name == "file" && size < 0) {
                size = target.outputStream().use { out -> part.provider().toInputStream().use { it.copyTo(out) } }
                name = part.originalFileName?.substringAfterLast('/')?.substringAfterLast('\\')?.ifBlank { null } ?: name
                mime = part.contentType?.withoutParameters()?.toString().orEmpty()
            }
            part.dispose()
        }
        if (consent != AI_TRAINING_CONSENT) {
            target.delete()
            throw ApiError(409, "Текст согласия обновился. Откройте раздел заново.", "consent_outdated")
        }
        if (size <= 0 || !mime.startsWith("image/")) {
            target.delete()
            badRequest("Выберите изображение", "invalid_image")
        }
        synchronized(world) {
            world.attachments.put(attachmentId, JSONObject().put("id", attachmentId).put("ownerId", userId).put("uploadId", "")
                .put("name", name).put("mimeType", mime).put("size", size).put("createdAt", now()))
            val item = JSONObject().put("id", newId()).put("ownerId", userId).put("attachmentId", attachmentId).put("originalName", name)
                .put("sizeBytes", size).put("reviewStatus", "pending_review").put("consentVersion", consent).put("createdAt", now())
            trainingItems().put(item.getString("id"), item)
            world.changed()
            JSONObject().put("item", item).put("message", "Решение придёт в уведомлениях.")
        }
    }

    // Revoking the consent removes the file; the catalogue of the app lists no path with the item's id.
    api(server, Delete, "/api/v1/me/ai-training/backgrounds/{itemId}") {
        val attachmentId = synchronized(world) {
            val item = trainingItems().optJSONObject(path("itemId"))?.takeIf { it.optString("ownerId") == userId } ?: notFound("Изображение не найдено")
            if (item.optString("reviewStatus") !in setOf("pending_review", "accepted")) throw ApiError(409, "Согласие уже отозвано", "invalid_state")
            item.put("reviewStatus", "revoked").put("revokedAt", now())
            world.attachments.remove(item.getString("attachmentId"))
            world.changed()
            item.getString("attachmentId")
        }
        File(server.state.attachments, attachmentId).delete()
        JSONObject().put("ok", true)
    }

    // ---- promo codes -----------------------------------------------------------------------

    api(server, Post, "/api/v1/monetization/promo/redeem") {
        if (body.text("code").isBlank()) badRequest("Введите промокод", "invalid_code")
        throw ApiError(404, "Промокод не найден", "promo_not_found")
    }
}

/** The comments on [root] (a card message in the discussion [chat]) as the comment panels read them. */
fun StandInServer.commentThread(kind: String, title: String, chat: JSONObject, root: JSONObject, viewerId: String, canReply: Boolean, canManage: Boolean): JSONObject {
    val replies = world.visibleMessages(chat.getString("id"), root.getString("id"), viewerId)
    val thread = views.fullThread(chat, root, replies, canReply, canManage)
    return JSONObject()
        .put("sourceKind", kind)
        .put("sourceTitle", title)
        .put("discussion", views.conversation(chat, viewerId))
        .put("thread", thread)
        .put("rootMessage", views.message(root, viewerId).put("threadSummary", thread))
        .put("messages", JSONArray(replies.map { views.message(it, viewerId) }))
        .put("hasMore", false)
}
