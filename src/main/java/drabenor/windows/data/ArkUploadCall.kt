package drabenor.windows.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

private class ArkUploadCall(
    private val file: File,
    private val client: DrabeNorApiClient,
    private val path: String,
    private val token: String,
    private val uploadId: String,
    private val extraFields: Map<String, String>,
    private val fieldName: String,
    private val fileName: String,
    private val mimeType: String,
    private val presentation: String?,
) {
    suspend operator fun invoke(): JSONObject {
        // Checked before the body is built, so a missing path or a directory fails here and never
        // reaches the network.
        require(file.isFile) { "Файл не найден" }
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        extraFields.forEach { (name, value) -> builder.addFormDataPart(name, value) }
        // The file part is added after the extra fields, so it is always the last part. An
        // unparseable mimeType yields a null media type, and the part then carries no content
        // type.
        builder.addFormDataPart(fieldName, client.safeFileName(fileName), file.asRequestBody(mimeType.toMediaTypeOrNull()))
        val request = Request.Builder()
            .url(client.baseUrl + client.requireArkPath(path))
            .header("Authorization", "Bearer $token")
            .header("X-DrabeNor-Upload-Id", uploadId)
            .apply { presentation?.takeIf(String::isNotBlank)?.let { header("X-DrabeNor-Media-Presentation", it) } }
            .post(builder.build())
            .build()
        return client.objectCall(request)
    }
}
