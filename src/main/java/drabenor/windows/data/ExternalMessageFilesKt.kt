/*
 * Turns a set of messages into share steps, each with plain text, HTML, attachment files and a
 * label, and keeps those files in a fresh per-share directory under a local cache root. Messages
 * are deduplicated, ordered, resolved against their quoted sources and stamped with the forwarder
 * before any disk work starts. The caller's isCurrent check runs between steps, so a session that
 * changes mid-way stops the work with a CancellationException. Any failure deletes the new
 * directory, and each run also deletes share directories in the cache root that have gone a week
 * without changes.
 */
package drabenor.windows.data

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageExportException
import drabenor.windows.model.PalMessageReference
import drabenor.windows.model.PalSourceQuote
import drabenor.windows.model.externalPostsHtml
import drabenor.windows.model.externalPostsText
import drabenor.windows.model.externalShareParts
import drabenor.windows.model.resolveExternalPost
import drabenor.windows.state.MessageShareOptions

/**
 * Uses LOCALAPPDATA when it is set and not blank, otherwise the user's home plus AppData/Local,
 * then appends DrabeNor/shared-messages.
 */
fun externalMessageCacheRoot(): Path {
    val base = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let(::File)
        ?: File(System.getProperty("user.home"), "AppData/Local")
    return base.resolve("DrabeNor/shared-messages").toPath().toAbsolutePath().normalize()
}

suspend fun prepareExternalMessages(
    sources: List<PalMessage>,
    forwardedBy: String,
    options: MessageShareOptions,
    loadSource: suspend (PalSourceQuote) -> PalMessage,
    download: suspend (PalAttachment) -> File?,
    isCurrent: () -> Boolean,
    cacheRoot: Path = externalMessageCacheRoot(),
    sourceKind: suspend (PalMessageReference) -> String? = { null }
): PreparedExternalMessages {
    // Runs before and after each suspending call, so a result that arrives after the session
    // changed is thrown away and not used.
    fun current() {
        if (!isCurrent()) throw CancellationException("Share session changed")
    }

    current()
    require(sources.isNotEmpty())
    // Keeps the first message for each conversation and id pair, then orders the result by
    // sequence.
    val posts = sources.distinctBy { it.conversationId to it.id }.sortedBy { it.sequence }.map { message ->
        current()
        val post = resolveExternalPost(message) {
            current()
            val result = loadSource(it)
            current()
            result
        }
        current()
        // Only posts with a source reference ask sourceKind. With the default lambda, which
        // returns null, sourceIsDirect is false.
        val kind = post.sourceReference?.let { reference ->
            val result = sourceKind(reference)
            current()
            result
        }
        post.copy(
            forwardedBy = forwardedBy,
            sourceIsDirect = kind == "direct"
        )
    }
    current()
    val root = cacheRoot.toAbsolutePath().normalize()
    // A random UUID string is 36 characters of hex digits and hyphens, so removeShareDirectory
    // will accept this directory later.
    val dir = root.resolve(UUID.randomUUID().toString())

    try {
        withContext(Dispatchers.IO) {
            Files.createDirectories(root)
            require(!Files.isSymbolicLink(root))
            // Share directories untouched for a week are removed.
            val expired = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
            Files.list(root).use { entries ->
                entries.filter {
                    Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) &&
                        Files.getLastModifiedTime(it, LinkOption.NOFOLLOW_LINKS).toMillis() < expired
                }.forEach { removeShareDirectory(root, it) }
            }
            Files.createDirectory(dir)
        }
        val parts = externalShareParts(posts, options.comment)
        // The counter is shared by every part, so file names stay unique across the whole share,
        // for example media-1.pdf and then media-2.jpg.
        var ordinal = 0
        val messages = parts.map { part ->
            val files = part.post.attachments.map { attachment ->
                current()
                val source = download(attachment)
                    ?: throw PalMessageExportException("Не удалось загрузить вложение. Повторите попытку")
                current()
                val copied = withContext(Dispatchers.IO) {
                    ensureActive()
                    // Because && binds tighter than ||, the length is compared only when the
                    // expected size is positive.
                    if (!source.isFile || attachment.size > 0 && source.length() != attachment.size) {
                        throw PalMessageExportException("Вложение загружено не полностью")
                    }
                    // For example, "Scan.PDF" gives "pdf". A name without a dot gives "", which
                    // fails the pattern, so the MIME type decides instead: "image/jpeg; q=1" gives
                    // "jpg", and an unknown type gives "bin".
                    val extension = attachment.name.substringAfterLast('.', "").lowercase()
                        .takeIf { it.matches(Regex("[a-z0-9]{1,10}")) }
                        ?: when (attachment.mimeType.lowercase().substringBefore(';')) {
                            "application/pdf" -> "pdf"
                            "audio/mpeg" -> "mp3"
                            "video/mp4" -> "mp4"
                            "image/png" -> "png"
                            "image/jpeg" -> "jpg"
                            "image/webp" -> "webp"
                            else -> "bin"
                        }
                    val target = dir.resolve("media-${++ordinal}.$extension")
                    Files.copy(source.toPath(), target)
                    if (Files.size(target) != source.length()) {
                        throw PalMessageExportException("Не удалось подготовить вложение целиком")
                    }
                    ensureActive()
                    target.toFile()
                }
                current()
                copied
            }
            ExternalMessageStep(
                externalPostsText(listOf(part.post), options.hideSource),
                externalPostsHtml(listOf(part.post), options.hideSource),
                files,
                if (part.messageNumber == 0) "Комментарий"
                else "Сообщение ${part.messageNumber} из ${posts.size}" +
                    if (part.attachmentCount > 1) " · файл ${part.attachmentNumber} из ${part.attachmentCount}" else ""
            )
        }
        current()
        return PreparedExternalMessages(messages, root, dir)
    } catch (error: Throwable) {
        withContext(NonCancellable + Dispatchers.IO) { removeShareDirectory(root, dir) }
        throw error
    }
}

/**
 * Deletes only a real directory, not a symlink, that sits directly under root and has a
 * UUID-shaped name. Reverse ordering removes children before their parents, and runCatching
 * ignores any delete errors.
 */
internal fun removeShareDirectory(root: Path, candidate: Path) {
    val normalized = candidate.toAbsolutePath().normalize()
    if (normalized.parent == root.toAbsolutePath().normalize() &&
        normalized.fileName.toString().matches(Regex("[a-f0-9-]{36}")) &&
        Files.isDirectory(normalized, LinkOption.NOFOLLOW_LINKS) &&
        !Files.isSymbolicLink(normalized)
    ) runCatching { Files.walk(normalized).use { f -> f.sorted(Comparator.reverseOrder()).forEach { p -> Files.deleteIfExists(p) } } }
}
