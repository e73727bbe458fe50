/*
 * Sends requests to the editorial panel API through an OkHttp client whose sockets connect to a
 * local port supplied by the protected transport. Every request also carries the transport
 * assertion and route headers. Login or restore stores a session cookie and a CSRF token in
 * volatile fields. Authenticated requests need the cookie, and mutations also need the token.
 * Calls run on the IO dispatcher, turn non-2xx statuses into DrabeNorApiException and parse the
 * body as JSON.
 */
package drabenor.windows.data

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Cookie
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** Клиент редакционной панели ПалСити через защищённый transport. */
class PalCityEditorialApiClient(
    private val transport: TransportConnection,
    private val baseUrl: String = "https://api.example",
) : AutoCloseable {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * The port is given as a lambda rather than a fixed number, so the factory reads
     * transport.localPort itself.
     */
    private val client = OkHttpClient.Builder()
        .socketFactory(LoopbackSocketFactory { transport.localPort })
        .addInterceptor { chain ->
            val assertion = transport.assertion.get().ifBlank {
                throw IllegalStateException("Защищённый транспорт не подтвердил устройство")
            }
            chain.proceed(
                chain.request().newBuilder()
                    .header("X-DrabeNor-Transport-Assertion", assertion)
                    .networkRouteHeader(transport)
                    .header("User-Agent", EDITORIAL_USER_AGENT)
                    .header("Cache-Control", "no-store")
                    .build(),
            )
        }
        .connectTimeout(20L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(90L, TimeUnit.SECONDS)
        .build()

    /**
     * An empty string means "no session". Volatile makes writes from IO-dispatcher threads visible
     * to callers on other threads.
     */
    @Volatile private var sessionCookie = ""
    @Volatile private var csrfToken = ""

    fun hasSession(): Boolean = sessionCookie.isNotBlank()
    fun savedSessionCookie(): String? = sessionCookie.takeIf(String::isNotBlank)

    suspend fun login(login: String, password: String): JSONObject {
        // Login is built unauthenticated because no cookie exists yet, so the session check in
        // authenticatedBuilder is skipped.
        val request = request(
            path = "/auth/login",
            method = "POST",
            body = JSONObject().put("login", login.trim()).put("password", password),
            authenticated = false,
        )
        // optString yields an empty string when csrfToken is absent, and later mutations then fail
        // their CSRF check.
        return objectCall(request, captureSession = true).also { csrfToken = it.optString("csrfToken") }
    }

    suspend fun restore(cookie: String): JSONObject {
        // The cookie must be set before building the request, since authenticatedBuilder rejects a
        // blank cookie.
        sessionCookie = cookie
        return try {
            objectCall(request("/session")).also { csrfToken = it.optString("csrfToken") }
        } catch (exception: Throwable) {
            // Any failure clears both fields, so a rejected cookie is not kept as a usable
            // session.
            clearSession()
            throw exception
        }
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): JSONObject =
        objectCall(
            request(
                path = "/auth/change-password",
                method = "POST",
                body = JSONObject()
                    .put("currentPassword", currentPassword)
                    .put("newPassword", newPassword),
                mutation = true,
            ),
        )

    suspend fun logout() {
        // Errors from the server-side DELETE are swallowed, and the local session is cleared
        // either way.
        if (hasSession()) runCatching {
            objectCall(request("/session", "DELETE", JSONObject(), mutation = true))
        }
        clearSession()
    }

    suspend fun getObject(path: String): JSONObject = objectCall(request(path))
    suspend fun getArray(path: String): JSONArray = arrayCall(request(path))

    suspend fun mutateObject(
        path: String,
        method: String = "POST",
        body: JSONObject = JSONObject(),
    ): JSONObject = objectCall(request(path, method, body, mutation = true))

    suspend fun uploadAttachment(
        materialId: String,
        file: File,
        presentation: String = "standard",
    ): JSONObject {
        val mediaType = "application/octet-stream".toMediaType()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mediaType))
            .build()
        // Passing true marks the upload as a mutation, so it needs both the session cookie and the
        // CSRF token.
        val authenticated = authenticatedBuilder("/materials/$materialId/attachments", true)
            .header("X-DrabeNor-Media-Presentation", presentation)
            .post(body)
            .build()
        return objectCall(authenticated)
    }

    fun clearSession() {
        sessionCookie = ""
        csrfToken = ""
    }

    override fun close() {
        clearSession()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    private fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        mutation: Boolean = false,
        authenticated: Boolean = true,
    ): Request {
        val builder = if (authenticated) authenticatedBuilder(path, mutation) else baseBuilder(path)
        // Non-GET methods always carry a JSON body. A null body becomes "{}", as in the DELETE
        // sent by logout.
        if (method == "GET") builder.get() else builder.method(
            method,
            (body ?: JSONObject()).toString().toRequestBody(jsonMediaType),
        )
        return builder.build()
    }

    private fun authenticatedBuilder(path: String, mutation: Boolean): Request.Builder {
        check(sessionCookie.isNotBlank()) { "Требуется вход в редакцию ПалСити" }
        // The cookie header is written by hand because the client has no cookie jar; the session
        // lives only in sessionCookie.
        val builder = baseBuilder(path).header("Cookie", "$SESSION_COOKIE_NAME=$sessionCookie")
        if (mutation) {
            check(csrfToken.isNotBlank()) { "Редакционная сессия устарела" }
            builder.header("X-PalCity-CSRF", csrfToken)
        }
        return builder
    }

    private fun baseBuilder(path: String): Request.Builder {
        // For example, "materials" becomes baseUrl + "/api/v1/palcity-panel/materials".
        val normalized = if (path.startsWith('/')) path else "/$path"
        return Request.Builder().url("$baseUrl$API_PREFIX$normalized")
    }

    private suspend fun objectCall(request: Request, captureSession: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                ensureSuccess(response.code, body)
                if (captureSession) {
                    // Set-Cookie headers are parsed against the request URL, and the first cookie
                    // with the session name is taken. A success response without it still throws.
                    val sessionCookie = Cookie.parseAll(request.url, response.headers)
                        .firstOrNull { it.name == SESSION_COOKIE_NAME }?.value.orEmpty()
                    if (sessionCookie.isBlank()) throw IllegalStateException(
                        "Сервер не создал редакционную сессию",
                    )
                    this@PalCityEditorialApiClient.sessionCookie = sessionCookie
                }
                // An empty body yields an empty object, while malformed JSON throws JSONException
                // from the constructor.
                if (body.isBlank()) JSONObject() else JSONObject(body)
            }
        }

    private suspend fun arrayCall(request: Request): JSONArray =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                ensureSuccess(response.code, body)
                // An empty body yields an empty array, and a body that is not a JSON array throws.
                if (body.isBlank()) JSONArray() else JSONArray(body)
            }
        }

    private fun ensureSuccess(statusCode: Int, body: String) {
        if (statusCode in 200..299) return
        // "detail" may be a plain string or an object holding "message". An unparsable body gives
        // an empty detail.
        val detail = runCatching {
            when (val value = JSONObject(body).opt("detail")) {
                is String -> value
                is JSONObject -> value.optString("message")
                else -> ""
            }
        }.getOrDefault("")
        // When no detail is found, the message includes the status, for example "ошибку 503".
        throw DrabeNorApiException(detail.ifBlank { "Редакция ПалСити вернула ошибку $statusCode" }, statusCode)
    }

    private companion object {
        const val API_PREFIX = "/api/v1/palcity-panel"
        const val SESSION_COOKIE_NAME = "palcity_editor_session"
        const val EDITORIAL_USER_AGENT = "DrabeNorWindowsEditorial/1 (Windows; protected-transport)"
    }
}
