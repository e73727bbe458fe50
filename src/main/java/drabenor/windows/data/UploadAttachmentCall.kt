package drabenor.windows.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import drabenor.windows.model.PalAttachment

private class UploadAttachmentCall(
    private val file: File,
    private val mimeType: String?,
    private val client: DrabeNorApiClient,
    private val uploadName: String,
    private val token: String,
    private val uploadId: String,
    private val presentation: String,
) {
    suspend operator fun invoke(): PalAttachment {
        require(file.isFile) { "Файл для отправки не найден" }
        // A caller MIME is kept only as a bare type/subtype. For example, " Image/PNG " becomes
        // "image/png", while "text/plain; charset=utf-8" falls back to canonicalMime.
        val effectiveMime = mimeType?.trim()?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9.+-]+/[a-z0-9.+-]+")) }
            ?: client.canonicalMime(file)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", uploadName, file.asRequestBody(effectiveMime.toMediaTypeOrNull()))
            .build()
        val request = Request.Builder()
            .url(client.baseUrl + "/api/v1/attachments")
            .header("Authorization", "Bearer $token")
            .header("X-DrabeNor-Upload-Id", uploadId)
            .header("X-DrabeNor-Media-Presentation", presentation)
            .post(body)
            .build()
        // The request runs synchronously on the current thread. The use block then closes the
        // response even if ensureSuccess or parsing throws.
        val result = client.client.newCall(request).execute()
        return result.use {
            val text = it.body?.string().orEmpty()
            client.ensureSuccess(it, text)
            parseAttachment(JSONObject(text))
        }
    }
}
