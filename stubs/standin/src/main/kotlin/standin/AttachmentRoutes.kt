// Stand-in (not part of the product): attachment upload (multipart field `file`, idempotent by
// X-DrabeNor-Upload-Id) and download of the stand-in server; files live in attachments/ of the
// state folder.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.http.content.LocalFileContent
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.security.DigestOutputStream
import java.security.MessageDigest
import org.json.JSONObject

private const val MAX_UPLOAD = 512L * 1024 * 1024

/** Stores the multipart `file` part of the request; a repeated X-DrabeNor-Upload-Id returns the first upload. */
suspend fun receiveUpload(request: Request): JSONObject {
    val world = request.world
    val ownerId = request.userId
    val uploadId = request.call.request.headers["X-DrabeNor-Upload-Id"]?.trim().orEmpty()
    if (uploadId.isNotEmpty()) synchronized(world) { world.attachmentByUploadId(ownerId, uploadId) }?.let { return it }
    val presentation = request.call.request.headers["X-DrabeNor-Media-Presentation"]?.trim().orEmpty().ifBlank { "standard" }
    val id = newId()
    val target = File(request.server.state.attachments, id)
    var stored: JSONObject? = null
    request.call.receiveMultipart(formFieldLimit = MAX_UPLOAD).forEachPart { part ->
        if (part is PartData.FileItem && stored == null && part.name == "file") {
            val digest = MessageDigest.getInstance("SHA-256")
            val size = DigestOutputStream(target.outputStream(), digest).use { out -> part.provider().toInputStream().use { it.copyTo(out) } }
            val name = part.originalFileName?.substringAfterLast('/')?.substringAfterLast('\\')?.ifBlank { null } ?: "file"
            val mime = part.contentType?.withoutParameters()?.toString()?.takeIf { it != "application/octet-stream" }
                ?: java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
            stored = JSONObject()
                .put("id", id)
                .put("ownerId", ownerId)
                .put("uploadId", uploadId)
                .put("name", name)
                .put("mimeType", mime)
                .put("size", size)
                .put("sha256", digest.digest().joinToString("") { "%02x".format(it) })
                .put("presentation", presentation)
                .put("createdAt", now())
        }
        part.dispose()
    }
    val attachment = stored ?: run { target.delete(); badRequest("Нет файла", "file_missing") }
    return synchronized(world) {
        // A concurrent upload with the same id may have won; keep the first.
        if (uploadId.isNotEmpty()) world.attachmentByUploadId(ownerId, uploadId)?.let { target.delete(); return@synchronized it }
        world.attachments.put(id, attachment)
        world.changed()
        attachment
    }
}

fun attachmentRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world

    api(server, Post, "/api/v1/attachments", multipart = true) {
        val attachment = receiveUpload(this)
        synchronized(world) { views.attachment(attachment) }
    }

    api(server, Get, "/api/v1/attachments/by-client-id/{uploadId}") {
        synchronized(world) {
            views.attachment(world.attachmentByUploadId(userId, path("uploadId")) ?: notFound("Вложение не найдено"))
        }
    }

    api(server, Get, "/api/v1/attachments/{attachmentId}") {
        synchronized(world) {
            views.attachment(world.attachment(path("attachmentId"))?.takeIf { world.canRead(it, userId) } ?: notFound("Вложение не найдено"))
        }
    }

    api(server, Get, "/api/v1/attachments/{attachmentId}/content") {
        val attachment = synchronized(world) {
            world.attachment(path("attachmentId"))?.takeIf { world.canRead(it, userId) } ?: notFound("Вложение не найдено")
        }
        val file = File(server.state.attachments, attachment.getString("id"))
        if (!file.isFile) throw ApiError(410, "Файл больше недоступен", "attachment_gone")
        call.respond(LocalFileContent(file, runCatching { ContentType.parse(attachment.optString("mimeType")) }.getOrDefault(ContentType.Application.OctetStream)))
        Responded
    }
}
