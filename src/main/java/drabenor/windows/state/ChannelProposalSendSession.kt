/*
 * Sends a channel post proposal by uploading each attached file in order and then posting a
 * proposal body that lists the uploaded attachment ids. submit freezes its inputs into a content
 * value. If that value equals the stored attempt's content, the attempt is reused with its client
 * id and finished uploads, so a retry resumes where the last try stopped. Uploads are chained one
 * at a time through callbacks, and a sending flag rejects overlapping submits until an outcome is
 * reported.
 */
package drabenor.windows.state

import java.io.File
import java.net.URLEncoder
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.pollDraftJson
import drabenor.windows.data.textEntitiesJson
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.normalizeOutgoingText

class ChannelProposalSendSession(
    private val channelId: String,
    private val isCurrent: () -> Boolean,
    private val upload: (File, String, String, (JSONObject?, String?) -> Unit) -> Unit,
    private val create: (String, JSONObject, (JSONObject?, String?) -> Unit) -> Unit,
) {

    /**
     * Sends uploads to the attachments endpoint and proposal creation as a POST on the given path
     * through the controller.
     */
    constructor(
        controller: DesktopController,
        channelId: String,
        isCurrent: () -> Boolean,
    ) : this(
        channelId = channelId,
        isCurrent = isCurrent,
        upload = { file, presentation, uploadId, done ->
            controller.arkUpload(
                "/api/v1/attachments",
                file,
                presentation = presentation,
                uploadId = uploadId,
                done = done,
            )
        },
        create = { path, body, done ->
            controller.arkObject(path, "POST", body, done)
        },
    )

    /**
     * Size and modification time are part of equality, so a file changed on disk makes the content
     * differ and starts a fresh attempt.
     */
    private data class Source(
        val path: String,
        val size: Long,
        val modified: Long,
        val presentation: String,
        val spoiler: Boolean,
    )

    private data class Content(
        val text: String,
        val entities: List<PalTextEntity>,
        val sources: List<Source>,
        val mediaLayout: String,
        val poll: PalPollDraft?,
        val scheduledAt: String?,
    )

    // A send attempt is reused while the content is unchanged, so finished uploads are not repeated.
    private class Attempt(val content: Content) {
        // Stays the same across retries of equal content; it is sent as the proposal's clientId
        // and prefixes every upload id.
        val clientId = UUID.randomUUID().toString()
        // Maps a source index to the attachment id the server returned for it.
        val uploaded: MutableMap<Int, String> = LinkedHashMap()
    }

    private var attempt: Attempt? = null
    /**
     * True from the start of a submit until complete runs; while set, further submits fail at
     * once.
     */
    private var sending = false

    fun submit(
        text: String,
        files: List<File>,
        entities: List<PalTextEntity> = emptyList(),
        presentations: Map<String, String> = emptyMap(),
        spoilerPaths: Set<String> = emptySet(),
        mediaLayout: String = "grid",
        poll: PalPollDraft? = null,
        scheduledAt: String? = null,
        done: (JSONObject?, String?) -> Unit,
    ) {
        if (!isCurrent() || sending) {
            done(null, "Отправка сейчас недоступна")
            return
        }
        val normalized = normalizeOutgoingText(text, entities)
        val sources = files.map { file ->
            Source(
                path = file.absolutePath,
                size = file.length(),
                modified = file.lastModified(),
                presentation = presentations[file.absolutePath] ?: "standard",
                spoiler = file.absolutePath in spoilerPaths,
            )
        }
        // Lists are copied so content equality compares values rather than objects the caller may
        // still change.
        val content = Content(
            text = normalized.text,
            entities = normalized.entities.toList(),
            sources = sources,
            mediaLayout = mediaLayout,
            poll = poll?.let { it.copy(options = it.options.toList()) },
            scheduledAt = scheduledAt,
        )
        // For example, with three files where the upload at index 1 failed, resubmitting equal
        // content keeps index 0's id and uploads from index 1.
        val current = attempt
            ?.takeIf { it.content == content }
            ?: Attempt(content).also { attempt = it }
        sending = true
        var finished = false
        // The finished guard lets only the first outcome reach done; on success the stored attempt
        // is dropped only if it is still this one.
        fun complete(result: JSONObject?, error: String?) {
            if (finished) return
            finished = true
            sending = false
            if (result != null && attempt === current) attempt = null
            done(result, error)
        }
        fun uploadAt(index: Int) {
            if (finished) return
            // Checked before every step, so closing the window stops the chain at the next upload
            // boundary.
            if (!isCurrent()) {
                complete(null, "Окно предложения закрыто")
                return
            }
            if (index >= content.sources.size) {
                submitProposal(content, current, ::complete)
                return
            }
            if (current.uploaded.containsKey(index)) {
                uploadAt(index + 1)
                return
            }
            val source = content.sources[index]
            upload(
                File(source.path),
                source.presentation,
                "${current.clientId}-$index",
            ) { result, error ->
                if (finished) return@upload
                // A missing or blank id, or the literal text "null", counts as a failed upload.
                val id = result?.optString("id")?.takeIf { it.isNotBlank() && it != "null" }
                if (id == null) {
                    complete(null, error ?: "Не удалось загрузить вложение")
                } else {
                    current.uploaded[index] = id
                    uploadAt(index + 1)
                }
            }
        }
        uploadAt(0)
    }

    private fun submitProposal(
        content: Content,
        current: Attempt,
        done: (JSONObject?, String?) -> Unit,
    ) {
        // Every index is present, because uploadAt reaches the end only after storing an id for
        // each index in order.
        val attachmentIds = content.sources.indices.map { requireNotNull(current.uploaded[it]) }
        val body = JSONObject()
            .put("clientId", current.clientId)
            .put("text", content.text)
            .put("attachmentIds", JSONArray(attachmentIds))
            .put("entities", textEntitiesJson(content.entities))
            .put(
                "spoilerAttachmentIds",
                JSONArray(
                    content.sources.indices
                        .filter { content.sources[it].spoiler }
                        .map { attachmentIds[it] }
                ),
            )
            .put("mediaLayout", content.mediaLayout)
        // Optional fields are added only when set.
        content.scheduledAt?.let { body.put("scheduledAt", it) }
        content.poll?.let { body.put("poll", pollDraftJson(it)) }
        create(
            "/api/v1/conversations/${URLEncoder.encode(channelId, Charsets.UTF_8)}/post-proposals",
            body,
        ) { result, error ->
            val id = result?.optString("id")?.takeIf { it.isNotBlank() && it != "null" }
            // On failure the attempt stays stored, so resubmitting equal content reuses its
            // uploads and client id.
            if (id == null) done(null, error ?: "Не удалось подтвердить отправку. Черновик сохранён")
            else done(result, null)
        }
    }
}
