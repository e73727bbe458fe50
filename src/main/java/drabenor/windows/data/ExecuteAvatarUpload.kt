/*
 * Uploads an image file as the user's avatar in a multipart POST and returns the user that the
 * response holds.
 */
package drabenor.windows.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import drabenor.windows.model.PalUser

internal fun DrabeNorApiClient.executeAvatarUpload(file: File, token: String): PalUser {
    require(file.isFile) { "Файл аватарки не найден" }
    val size = file.length()
    // Avatar must be non-empty and at most 20 MiB.
    require(size in 1L..20L * 1024 * 1024) {
        "Аватарка должна быть не больше 20 МБ"
    }
    // The image check relies on canonicalMime's result, so a file passes only when that type
    // starts with image/.
    val mediaType = canonicalMime(file)
    require(mediaType.startsWith("image/")) { "Для аватарки выберите изображение" }
    val multipart = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "file",
            safeFileName(file.name),
            file.asRequestBody(mediaType.toMediaTypeOrNull()),
        )
        .build()
    val request = Request.Builder()
        .url("$baseUrl/api/v1/me/avatars")
        .header("Authorization", "Bearer $token")
        .post(multipart)
        .build()
    // use closes the response even if a later call throws; a missing body reads as empty text, and
    // it must contain a user object.
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        ensureSuccess(response, body)
        return parseUser(JSONObject(body).getJSONObject("user"))
    }
}
