/*
 * Uploads a file through the API client under a client asset id and, if that call fails, looks the
 * attachment up by the same id in case the upload reached the server. Cancellation and 401
 * failures from either call are rethrown unchanged. When `current()` reports the request is stale,
 * a CancellationException is thrown instead. A found attachment is rebuilt into a JSONObject of
 * its fields; otherwise the original upload failure is thrown.
 */
package drabenor.windows.state

import java.io.File
import java.util.concurrent.CancellationException

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession

internal class ArkUploadRequest(
    private val path: String,
    private val file: File,
    private val fieldName: String,
    private val presentation: String,
    private val uploadId: String,
    private val extraFields: Map<String, String>
) {
    suspend operator fun invoke(
        signedIn: PalSession,
        currentApi: DrabeNorApiClient,
        current: () -> Boolean
    ): JSONObject {
        val response = runCatching {
            currentApi.arkUpload(
                signedIn.token,
                path,
                file,
                fieldName,
                presentation = presentation,
                clientAssetId = uploadId,
                extraFields = extraFields
            )
        }.onFailure {
            if (it is CancellationException) throw it
            // This check runs in onFailure, before recovery, so a request replaced during the
            // upload is cancelled without a lookup.
            if (!current()) throw CancellationException("Account request replaced")
        }.getOrElse { failure ->
            if (failure is DrabeNorApiException && failure.statusCode == 401) throw failure
            // The upload may have reached the server; look it up by its client id before failing.
            val recovered: PalAttachment? = runCatching {
                currentApi.attachmentByClientId(signedIn.token, uploadId)
            }.getOrElse { recoveryFailure ->
                if (recoveryFailure is CancellationException) throw recoveryFailure
                if (recoveryFailure is DrabeNorApiException && recoveryFailure.statusCode == 401) {
                    throw recoveryFailure
                }
                // Any other lookup failure counts as not found, so the original upload error is
                // the one reported.
                null
            }
            // Checked again because the request may have been replaced while the lookup ran.
            if (!current()) throw CancellationException("Account request replaced")
            recovered?.let { attachment ->
                return JSONObject()
                    .put("id", attachment.id)
                    .put("name", attachment.name)
                    .put("mimeType", attachment.mimeType)
                    .put("size", attachment.size)
                    .put("sha256", attachment.sha256)
                    .put("downloadUrl", attachment.downloadUrl)
                    .put("available", attachment.available)
                    .put("presentation", attachment.presentation)
            } ?: throw failure
        }
        return response
    }
}
