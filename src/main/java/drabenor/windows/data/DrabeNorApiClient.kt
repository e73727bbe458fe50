/*
 * Coroutine client for the service's REST API. Every call goes through one OkHttpClient whose
 * sockets only reach the protected transport's local port, and an interceptor stamps each request
 * with the transport assertion and fixed headers. Public methods build a Request with jsonRequest,
 * arkRequest or a multipart builder, then hand it to objectCall, arrayCall or bytesCall. Those
 * enqueue the call and resume the suspended caller, and ensureSuccess turns failed responses into
 * DrabeNorApiException and reports 401 tokens through onSessionRejected. Some requests and call
 * signals also carry a proof signed by the device signer over the release identity, and downloads
 * pass through an encrypted media cache kept per token.
 */
package drabenor.windows.data

import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.model.PalAccountRecoveryChallenge
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalAccountSecurityStatus
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalAvatarGallery
import drabenor.windows.model.PalBot
import drabenor.windows.model.PalBotFlowAction
import drabenor.windows.model.PalBotFlowResult
import drabenor.windows.model.PalBotsPage
import drabenor.windows.model.PalCommonSpaces
import drabenor.windows.model.PalContactMatch
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalConversationInviteCode
import drabenor.windows.model.PalConversationInvitePreview
import drabenor.windows.model.PalDatingProfile
import drabenor.windows.model.PalDeviceApprovalStatus
import drabenor.windows.model.PalDeviceSession
import drabenor.windows.model.PalGlobalSearchResults
import drabenor.windows.model.PalHistorySearchResults
import drabenor.windows.model.PalIncomingDeviceApproval
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageSearchResults
import drabenor.windows.model.PalMessagesPage
import drabenor.windows.model.PalMonetizationCatalog
import drabenor.windows.model.PalMonetizationOrder
import drabenor.windows.model.PalOutgoingDeviceApproval
import drabenor.windows.model.PalPasskey
import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.PalPollVotersPage
import drabenor.windows.model.PalProfileLinks
import drabenor.windows.model.PalProfilePublication
import drabenor.windows.model.PalProfilePublicationsPage
import drabenor.windows.model.PalProfileSubscription
import drabenor.windows.model.PalProfileSubscriptionsPage
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStory
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.PalTrend
import drabenor.windows.model.PalTrendsPage
import drabenor.windows.model.PalUser
import drabenor.windows.model.PalVerificationConfirmation
import drabenor.windows.model.PhoneVerificationPollResult
import drabenor.windows.model.MessageViewersPage
import drabenor.windows.model.ProfileContentTab
import drabenor.windows.model.isMobileIdProvider
import drabenor.windows.model.parseBot
import drabenor.windows.model.parseBotFlow
import drabenor.windows.model.parseBotsPage
import drabenor.windows.model.parseCommonBlogSubscription
import drabenor.windows.model.parseContactVerificationConfirmation
import drabenor.windows.model.parseMobileIdCodeReply
import drabenor.windows.model.parsePhoneVerificationStatus
import drabenor.windows.model.parseProfileSubscriptions
import drabenor.windows.model.parseTrendsPage

/**
 * Клиент API ПалКонт через защищённый transport. One instance per transport: the controller
 * compares clients by identity, so a client is never recreated per call.
 */
class DrabeNorApiClient(
    private val transport: TransportConnection,
    internal val baseUrl: String = "https://api.example",
    internal val releaseIdentity: WindowsReleaseIdentity = WindowsReleaseIdentity(),
    private val mediaCache: EncryptedMediaCache = EncryptedMediaCache(),
) : AutoCloseable {
    /**
     * Content type of every JSON request body that jsonRequest and arkRequest build.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Shared by every request and the live socket, so all traffic uses the same loopback sockets,
     * interceptor and timeouts. The port is passed as a lambda rather than a value, so it is read
     * from the transport when the factory asks, not fixed at construction.
     */
    internal val client = OkHttpClient.Builder()
        .socketFactory(LoopbackSocketFactory { transport.localPort })
        .addInterceptor { chain ->
            val assertion = transport.assertion.get().ifBlank {
                // The assertion is read again for each request, so a value the transport replaces
                // is used from the next request on. A blank one stops the request in the
                // interceptor before anything is sent.
                throw IllegalStateException("Защищённый транспорт не подтвердил устройство")
            }
            // The headers are set with header(), which replaces any earlier value of the same
            // name. A caller cannot override the assertion, route, user agent or no-store cache
            // policy on any request.
            chain.proceed(
                chain.request().newBuilder()
                    .header("X-DrabeNor-Transport-Assertion", assertion)
                    .networkRouteHeader(transport)
                    .header("User-Agent", USER_AGENT)
                    .header("Cache-Control", "no-store")
                    .build(),
            )
        }
        .connectTimeout(20L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(90L, TimeUnit.SECONDS)
        .build()

    /** Wall-clock millis of the last successful moderation sync; see ensureClientModerationOnline. */
    @Volatile internal var moderationSyncedAt = 0L

    /** Told the token of a request that the server refused with 401: that session has ended. */
    @Volatile internal var onSessionRejected: ((String) -> Unit)? = null

    /**
     * Shutting down the executor stops queued and new asynchronous calls from being accepted, but
     * it does not interrupt calls already running. Pooled connections are then dropped, and the
     * media cache is closed last.
     */
    override fun close() {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        mediaCache.close()
    }

    // ---------------------------------------------------------------- generic pass-through

    suspend fun arkObject(token: String, path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        objectCall(arkRequest(token, path, method, body))

    /**
     * Like arkObject, but for routes that answer with a top-level JSON array; a blank body yields
     * an empty array.
     */
    suspend fun arkArray(token: String, path: String, method: String = "GET", body: JSONObject? = null): JSONArray =
        arrayCall(arkRequest(token, path, method, body))

    /**
     * Returns the raw response body, for routes that answer with bytes instead of JSON; a
     * body-less success yields an empty array.
     */
    suspend fun arkBytes(token: String, path: String, method: String = "GET", body: JSONObject? = null): ByteArray =
        bytesCall(arkRequest(token, path, method, body))

    /**
     * Multipart upload to a caller-chosen API path. The path is validated like every ark call, but
     * no client proof is attached here, and the file name is cleaned with safeFileName.
     */
    suspend fun arkUpload(
        token: String,
        path: String,
        file: File,
        fieldName: String = "file",
        presentation: String? = null,
        clientAssetId: String = UUID.randomUUID().toString(),
        extraFields: Map<String, String> = emptyMap(),
        fileName: String = file.name,
        mimeType: String = canonicalMime(file),
    ): JSONObject {
        // The client asset id doubles as the upload id header. The caller can pass the same id
        // again to tie a retried upload to the first attempt.
        val uploadId = clientAssetId
        // Checked before the body is built, so a missing path or a directory fails here and never
        // reaches the network.
        require(file.isFile) { "Файл не найден" }
        // Form multipart, so the fields and the file travel as named parts of one POST body.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Each extra field becomes a plain text part in map iteration order.
        extraFields.forEach { (name, value) -> builder.addFormDataPart(name, value) }
        // The file part is added after the extra fields, so it is always the last part. An
        // unparseable mimeType yields a null media type, and the part then carries no content
        // type.
        builder.addFormDataPart(fieldName, safeFileName(fileName), file.asRequestBody(mimeType.toMediaTypeOrNull()))
        // Built by hand rather than with jsonRequest, because the body is multipart. A blank
        // presentation sends no presentation header at all instead of an empty one.
        val request = Request.Builder()
            .url(baseUrl + requireArkPath(path))
            .header("Authorization", "Bearer $token")
            .header("X-DrabeNor-Upload-Id", uploadId)
            .apply { presentation?.takeIf(String::isNotBlank)?.let { header("X-DrabeNor-Media-Presentation", it) } }
            .post(builder.build())
            .build()
        // Parsed like any JSON reply, so a failed upload surfaces as DrabeNorApiException from
        // ensureSuccess.
        return objectCall(request)
    }

    // ---------------------------------------------------------------- sign-in and registration

    suspend fun login(login: String, password: String): PalSession = parseSession(
        objectCall(
            jsonRequest(
                null, "/api/v1/auth/login", "POST",
                JSONObject().put("login", login.trim()).put("password", password)
                    .put("installationId", transport.installationId).put("publicKey", transport.publicKey),
            ),
        ),
    )

    /**
     * The JSON reply is discarded; only success or an exception matters. ensureSuccess skips the
     * session-rejected callback for a 401 from this path, but it still throws.
     */
    suspend fun logout(token: String) {
        objectCall(jsonRequest(token, "/api/v1/auth/logout", "POST", JSONObject()))
    }

    /**
     * The profile sits under a nested "user" key here, unlike the privacy updates below that parse
     * the reply itself. A reply without that key throws JSONException.
     */
    suspend fun me(token: String): PalUser =
        parseUser(objectCall(jsonRequest(token, "/api/v1/me")).getJSONObject("user"))

    /**
     * No token is sent, since no session exists yet. Handle and name are trimmed but the password
     * is sent exactly as typed. The installation id and public key tie the new session to this
     * transport, as login does.
     */
    suspend fun register(
        handle: String,
        name: String,
        password: String,
        gender: String = "unspecified",
        discoverable: Boolean = true,
        saveAccountHistory: Boolean = true,
        enableMediaCache: Boolean = true,
        verificationProof: String,
    ): PalSession = parseSession(
        objectCall(
            jsonRequest(
                null, "/api/v1/auth/register", "POST",
                JSONObject()
                    .put("handle", handle.trim())
                    .put("name", name.trim())
                    .put("password", password)
                    .put("gender", gender)
                    .put("discoverable", discoverable)
                    .put("saveAccountHistory", saveAccountHistory)
                    .put("enableMediaCache", enableMediaCache)
                    .put("verificationProof", verificationProof)
                    .put("installationId", transport.installationId)
                    .put("publicKey", transport.publicKey),
            ),
        ),
    )

    /**
     * Unauthenticated: the phone-verification options are read before any account exists.
     */
    suspend fun phoneVerificationMethods(): PalPhoneVerificationCapabilities =
        parsePhoneVerificationCapabilities(objectCall(jsonRequest(null, "/api/v1/phone-verification/methods")))

    /**
     * Unauthenticated start of a provider-backed phone check. The phone is trimmed, and
     * saveOnResolve is forwarded unchanged for the server to act on.
     */
    suspend fun startPhoneProviderVerification(
        provider: String,
        phone: String,
        saveOnResolve: Boolean = false,
    ): PalPhoneVerificationChallenge {
        // Mobile-ID providers have their own start endpoint; the body is the same.
        val path = if (isMobileIdProvider(provider)) "/api/v1/phone-verification/provider/mobile-id/start"
        else "/api/v1/phone-verification/provider/start"
        // Both endpoints reply in the same shape, so one parser serves either path.
        return parsePhoneVerificationChallenge(
            objectCall(
                jsonRequest(
                    null, path, "POST",
                    JSONObject().put("provider", provider).put("phone", phone.trim()).put("saveOnResolve", saveOnResolve),
                ),
            ),
        )
    }

    /**
     * Polls the same status URL as phoneVerificationStatus but reads the reply as a provider poll
     * result. The id is form-encoded into the query.
     */
    suspend fun phoneProviderVerificationStatus(id: String): PhoneVerificationPollResult =
        parsePhoneVerificationStatus(objectCall(jsonRequest(null, "/api/v1/phone-verification/status?id=${id.query()}")))

    /**
     * Sends the SMS code for a Mobile-ID challenge; the code is trimmed and the id sent as is.
     */
    suspend fun submitMobileIdCode(id: String, code: String): Boolean = parseMobileIdCodeReply(
        objectCall(
            jsonRequest(
                null, "/api/v1/phone-verification/provider/mobile-id/sms", "POST",
                JSONObject().put("id", id).put("code", code.trim()),
            ),
        ),
    )

    /**
     * Same URL as phoneProviderVerificationStatus, read instead as a contact-verification
     * confirmation.
     */
    suspend fun phoneVerificationStatus(challengeId: String): PalVerificationConfirmation =
        parseContactVerificationConfirmation(
            objectCall(jsonRequest(null, "/api/v1/phone-verification/status?id=${challengeId.query()}")),
        )

    /**
     * Checks a code typed for a phone challenge; surrounding whitespace in the code is dropped
     * before sending.
     */
    suspend fun confirmPhoneVerification(challengeId: String, code: String): PalVerificationConfirmation =
        parseContactVerificationConfirmation(
            objectCall(
                jsonRequest(
                    null, "/api/v1/phone-verification/confirm", "POST",
                    JSONObject().put("challengeId", challengeId).put("code", code.trim()),
                ),
            ),
        )

    /**
     * The email twin of confirmPhoneVerification: same body and parser, different endpoint.
     */
    suspend fun confirmEmailVerification(challengeId: String, code: String): PalVerificationConfirmation =
        parseContactVerificationConfirmation(
            objectCall(
                jsonRequest(
                    null, "/api/v1/email-verification/confirm", "POST",
                    JSONObject().put("challengeId", challengeId).put("code", code.trim()),
                ),
            ),
        )

    /** Withdraws a device-approval login that this device started; no session exists yet. */
    suspend fun cancelDeviceApproval(challenge: PalOutgoingDeviceApproval): JSONObject =
        objectCall(
            jsonRequest(
                null, "/api/v1/auth/device-approval/status", "DELETE",
                JSONObject().put("challengeId", challenge.challengeId).put("pollToken", challenge.pollToken),
            ),
        )

    // ---------------------------------------------------------------- sessions, devices, security

    /**
     * The device key signs the server's signing input; beforeRequest is asked right before the
     * decision is sent, so a prompt that went stale while signing sends nothing.
     */
    internal suspend fun decideDeviceApproval(
        token: String,
        approval: PalIncomingDeviceApproval,
        approve: Boolean,
        beforeRequest: () -> Boolean,
    ): String {
        // Signing happens first and only when approving, because it can take time. A denial sends
        // an empty signature, which the body below turns into JSON null.
        val signature = if (approve) requireDeviceSigner().signTransportInput(approval.signingInput) else ""
        // A stale prompt ends here with CancellationException, after any signing and before any
        // request, so the server never sees the decision.
        if (!beforeRequest()) throw CancellationException("Запрос входа больше не актуален")
        // The approve flag is always sent, and the signature key is present even when denying,
        // holding null.
        val body = JSONObject()
            .put("challengeId", approval.challengeId)
            .put("approve", approve)
            .put("signature", signature.ifBlank { JSONObject.NULL })
        // A reply without a status falls back to the decision that was sent, so approving yields
        // "approved" and denying yields "denied".
        return objectCall(jsonRequest(token, "/api/v1/me/device-approvals/decision", "POST", body))
            .optString("status", if (approve) "approved" else "denied")
    }

    /**
     * First step of a password-guarded action. The password is sent with the action name, and the
     * reply describes the code challenge to answer.
     */
    suspend fun startProtectedAction(token: String, action: String, password: String): PalAccountSecurityChallenge =
        parseAccountSecurityChallenge(
            objectCall(
                jsonRequest(
                    token, "/api/v1/me/security/action/start", "POST",
                    JSONObject().put("action", action).put("password", password),
                ),
            ),
        )

    /**
     * Second step: answers the challenge with a trimmed code and the PIN as typed. The reply's
     * securityToken is returned, and getString throws JSONException if the server omits it.
     * Methods below such as changePassword take a securityToken argument.
     */
    suspend fun confirmProtectedAction(token: String, challengeId: String, code: String, pin: String): String =
        objectCall(
            jsonRequest(
                token, "/api/v1/me/security/action/confirm", "POST",
                JSONObject().put("challengeId", challengeId).put("code", code.trim()).put("pin", pin),
            ),
        ).getString("securityToken")

    /**
     * changing picks the change endpoint instead of the first-link one; the body is the same for
     * both. The phone is trimmed and the password sent as is.
     */
    suspend fun startAccountPhoneLink(
        token: String,
        provider: String,
        phone: String,
        password: String,
        saveOnResolve: Boolean,
        changing: Boolean,
    ): PalPhoneVerificationChallenge = parsePhoneVerificationChallenge(
        objectCall(
            jsonRequest(
                token,
                if (changing) "/api/v1/me/phone/change/start" else "/api/v1/me/phone/verification/start",
                "POST",
                JSONObject().put("provider", provider).put("phone", phone.trim()).put("password", password)
                    .put("saveOnResolve", saveOnResolve),
            ),
        ),
    )

    /**
     * Finishes linking or changing the account phone with the verification proof, the password and
     * a security token. The updated profile is read from the reply's "user" object.
     */
    suspend fun completeAccountPhoneLink(
        token: String,
        proof: String,
        password: String,
        securityToken: String,
        saveOnResolve: Boolean,
        changing: Boolean,
    ): PalUser {
        // The endpoint choice mirrors startAccountPhoneLink, so both calls of one flow must pass
        // the same changing flag.
        val response = objectCall(
            jsonRequest(
                token,
                if (changing) "/api/v1/me/phone/change/complete" else "/api/v1/me/phone/verification/complete",
                "POST",
                JSONObject().put("verificationProof", proof).put("password", password)
                    .put("securityToken", securityToken).put("saveOnResolve", saveOnResolve),
            ),
        )
        // A reply without "user" throws JSONException even though the server accepted the change.
        return parseUser(response.getJSONObject("user"))
    }

    /**
     * Pure delegation; the transport decides whether a route notice is due and sends it over the
     * given socket.
     */
    fun syncNetworkRouteNotice(webSocket: WebSocket?): Boolean = transport.syncNetworkRouteNotice(webSocket)

    /**
     * Opens the live event socket on the same sockets, headers and token as every call.
     */
    fun openLiveUpdates(token: String, listener: WebSocketListener): WebSocket =
        client.newWebSocket(
            Request.Builder().url("$baseUrl$LIVE_PATH").header("Authorization", "Bearer $token").build(),
            listener,
        )

    /**
     * Signals that start or steer a call carry a release proof over the exact signal bytes; the
     * others pass unchanged.
     */
    suspend fun prepareSignal(token: String, signal: JSONObject): JSONObject {
        // A signal without a "type" yields an empty string. The proof then depends only on whether
        // that empty type is in WindowsCallProof.SIGNALS.
        val type = signal.optString("type")
        // Signals outside the set are returned as the very same object, not a copy.
        if (type !in WindowsCallProof.SIGNALS) return signal
        // Fetched only for signals that need a proof, so a missing signer fails just those and not
        // every signal.
        val signer = requireDeviceSigner()
        // The proof covers the signal exactly as it serializes before the proof field is added.
        // The action line is "SIGNAL " plus the type, for example "SIGNAL offer" when the type is
        // "offer".
        val proof = WindowsCallProof.create(
            token,
            "SIGNAL $type",
            signal.toString().toByteArray(Charsets.UTF_8),
            releaseIdentity.measure(),
            signer::signTransportInput,
        )
        // The proof goes into a copy parsed from the same text, so the caller's JSONObject is left
        // unchanged.
        return JSONObject(signal.toString()).put(SIGNAL_PROOF_FIELD, proof)
    }

    // ---------------------------------------------------------------- profiles and users

    internal suspend fun publicProfile(token: String, userId: String): PalPublicProfile =
        parsePublicProfile(objectCall(jsonRequest(token, "/api/v1/users/${userId.segment()}/profile")))

    /** The handle may arrive as "@name"; a 404 means nobody holds it. */
    suspend fun publicProfileByHandle(token: String, handle: String): PalUser? = try {
        // "@alice " becomes "alice" before encoding; only one leading @ is removed.
        parseUser(objectCall(jsonRequest(token, "/api/v1/users/by-handle/${handle.trim().removePrefix("@").segment()}")))
    } catch (error: DrabeNorApiException) {
        // Only a 404 turns into null; every other status, and every network error, still reaches
        // the caller.
        if (error.statusCode == 404) null else throw error
    }

    /**
     * Sends the whole editable profile in one PUT built by publicProfilePayload. profileLinks
     * defaults to the links the given user already has, and a null showSubscriptions is handed on
     * to the payload builder.
     */
    suspend fun updatePublicProfile(
        token: String,
        user: PalUser,
        displayName: String,
        bio: String,
        allowNonContactCalls: Boolean,
        allowContentCopy: Boolean,
        birthDate: String,
        dating: PalDatingProfile,
        datingConsent: Boolean,
        profileLinks: PalProfileLinks = user.profileLinks,
        showSubscriptions: Boolean? = null,
    ): PalUser = parseUser(
        objectCall(
            jsonRequest(
                token, "/api/v1/me/profile", "PUT",
                publicProfilePayload(
                    displayName, bio, allowNonContactCalls, allowContentCopy, birthDate, dating, datingConsent,
                    profileLinks, showSubscriptions,
                ),
            ),
        ),
    )

    /**
     * Changes only the gender field and returns the profile the server sends back.
     */
    suspend fun updateProfileGender(token: String, gender: String): PalUser =
        parseUser(objectCall(jsonRequest(token, "/api/v1/me/gender", "PUT", JSONObject().put("gender", gender))))

    /**
     * Moved to the IO dispatcher because executeAvatarUpload is called directly rather than
     * suspending through call().
     */
    suspend fun uploadAvatar(token: String, file: File): PalUser =
        withContext(Dispatchers.IO) { executeAvatarUpload(file, token) }

    /**
     * Media listing of another user's profile; the user id is encoded as one path segment.
     */
    suspend fun publicUserMedia(token: String, userId: String): PalMediaPage =
        parseMediaPage(objectCall(jsonRequest(token, "/api/v1/users/${userId.segment()}/media")))

    /**
     * Paged listing of one profile tab. A negative offset is sent as 0, so offset -10 requests the
     * first page.
     */
    suspend fun profilePublications(
        token: String,
        userId: String,
        tab: ProfileContentTab = ProfileContentTab.PUBLICATIONS,
        offset: Int = 0,
    ): PalProfilePublicationsPage = parseProfilePublications(
        objectCall(
            jsonRequest(
                token,
                "/api/v1/users/${userId.segment()}/publications?kind=${tab.wireKind.query()}&offset=${offset.coerceAtLeast(0)}",
            ),
        ),
    )

    /**
     * Loads one publication by source and id; the kind and title also travel as encoded query
     * values.
     */
    suspend fun profilePublication(
        token: String,
        userId: String,
        source: String,
        id: String,
        kind: String,
        title: String,
    ): PalProfilePublication = parseProfilePublication(
        objectCall(
            jsonRequest(
                token,
                "/api/v1/users/${userId.segment()}/publications/${source.segment()}/${id.segment()}" +
                    "?kind=${kind.query()}&title=${title.query()}",
            ),
        ),
    )

    /**
     * The attachment parser is passed in so the subscriptions parser can read nested media with
     * the same rules as messages.
     */
    suspend fun profileSubscriptions(token: String, userId: String, offset: Int = 0): PalProfileSubscriptionsPage =
        parseProfileSubscriptions(
            objectCall(jsonRequest(token, "/api/v1/users/${userId.segment()}/subscriptions?offset=${offset.coerceAtLeast(0)}")),
            ::parseAttachment,
        )

    /**
     * Returns the raw JSON describing where a subscription entry leads, leaving its reading to the
     * caller.
     */
    suspend fun profileSubscriptionDestination(token: String, userId: String, item: PalProfileSubscription): JSONObject =
        objectCall(
            jsonRequest(token, "/api/v1/users/${userId.segment()}/subscriptions/${item.kind.segment()}/${item.id.segment()}"),
        )

    /**
     * Chats, channels and blog subscriptions shared with the given user, read from one reply.
     */
    suspend fun commonUserSpaces(token: String, userId: String): PalCommonSpaces {
        val json = objectCall(jsonRequest(token, "/api/v1/users/${userId.segment()}/common-spaces"))
        // Chats and channels use the same conversation parser; the blog list needs its own parser
        // plus the attachment reader.
        return PalCommonSpaces(
            chats = json.objects("chats").map(::parseConversation),
            channels = json.objects("channels").map(::parseConversation),
            bloggers = json.objects("bloggers").map { parseCommonBlogSubscription(it, ::parseAttachment) },
        )
    }

    /**
     * A reply without "available" reads as false, so a missing flag shows the handle as taken.
     */
    suspend fun publicHandleAvailable(token: String, handle: String): Boolean =
        objectCall(jsonRequest(token, "/api/v1/conversations/handle-available?handle=${handle.query()}"))
            .optBoolean("available")

    // ---------------------------------------------------------------- conversations

    suspend fun conversations(token: String): List<PalConversation> =
        objectCall(jsonRequest(token, "/api/v1/conversations")).objects("items").map(::parseConversation)

    /**
     * Single conversation by id, from the same parser the list uses.
     */
    suspend fun conversation(token: String, conversationId: String): PalConversation =
        parseConversation(objectCall(jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}")))

    /**
     * Named system conversation; the name is encoded as one path segment.
     */
    suspend fun systemConversation(token: String, name: String): PalConversation =
        parseConversation(objectCall(jsonRequest(token, "/api/v1/conversations/system/${name.segment()}")))

    /**
     * POST returns the direct chat with the given user, with the user id in the body rather than
     * the path.
     */
    suspend fun directConversation(token: String, userId: String): PalConversation =
        parseConversation(
            objectCall(jsonRequest(token, "/api/v1/conversations/direct", "POST", JSONObject().put("userId", userId))),
        )

    /**
     * Same handle cleaning as publicProfileByHandle: trimmed, one leading @ removed, then encoded.
     */
    suspend fun conversationByHandle(token: String, handle: String): PalConversation =
        parseConversation(
            objectCall(jsonRequest(token, "/api/v1/conversations/by-handle/${handle.trim().removePrefix("@").segment()}")),
        )

    /**
     * POST with an empty JSON body, answered with the joined conversation.
     */
    suspend fun joinPublicConversation(token: String, conversationId: String): PalConversation =
        parseConversation(
            objectCall(jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}/join", "POST", JSONObject())),
        )

    /**
     * Reads the discussion conversation attached to a channel.
     */
    suspend fun channelDiscussion(token: String, channelId: String): PalConversation =
        parseConversation(objectCall(jsonRequest(token, "/api/v1/conversations/${channelId.segment()}/discussion")))

    /**
     * Joins the channel's discussion with an empty POST body; the reply is the discussion
     * conversation.
     */
    suspend fun joinChannelDiscussion(token: String, channelId: String): PalConversation =
        parseConversation(
            objectCall(
                jsonRequest(token, "/api/v1/conversations/${channelId.segment()}/discussion/join", "POST", JSONObject()),
            ),
        )

    /**
     * Member list from the reply's "items" array.
     */
    suspend fun conversationMembers(token: String, conversationId: String): List<PalUser> =
        objectCall(jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}/members"))
            .objects("items").map(::parseUser)

    /**
     * The member leaves through DELETE with a JSON body; ban decides whether they may return. The
     * reply is the updated conversation.
     */
    suspend fun removeConversationMember(token: String, conversationId: String, userId: String, ban: Boolean): PalConversation =
        parseConversation(
            objectCall(
                jsonRequest(
                    token,
                    "/api/v1/conversations/${conversationId.segment()}/members/${userId.segment()}",
                    "DELETE",
                    JSONObject().put("ban", ban),
                ),
            ),
        )

    /** Without a previous code the current one is read; with one, it is replaced (rotated). */
    suspend fun conversationInvitation(
        token: String,
        conversationId: String,
        previous: PalConversationInviteCode?,
    ): PalConversationInviteCode {
        // The same path serves reading and rotating; only the method and body differ.
        val path = "/api/v1/conversations/${conversationId.segment()}/invitation"
        // Rotation sends the previous code's version, so a rotation based on an old code can be
        // told apart by the server.
        val request = if (previous == null) jsonRequest(token, path)
        else jsonRequest(token, path, "POST", JSONObject().put("version", previous.version))
        // Either branch is answered in the same shape.
        return parseConversationInviteCode(objectCall(request))
    }

    suspend fun previewInvitation(token: String, invitation: PalConversationInvitation): PalConversationInvitePreview =
        parseConversationInvitePreview(
            invitation,
            objectCall(
                jsonRequest(
                    token, "/api/v1/conversation-invitations/preview", "POST",
                    JSONObject().put("conversationId", invitation.conversationId).put("token", invitation.token),
                ),
            ),
        )

    /** replace only tells the caller's list to start over; the server sees the same request. */
    suspend fun botsPage(token: String, query: String, offset: Int, replace: Boolean = offset == 0): PalBotsPage =
        parseBotsPage(
            objectCall(jsonRequest(token, "/api/v1/bots?q=${query.trim().query()}&offset=${offset.coerceAtLeast(0)}")),
            ::parseUser,
        )

    /**
     * The user parser is passed so the bot's owner or related users come out as PalUser.
     */
    suspend fun botDetails(token: String, botId: String): PalBot =
        parseBot(objectCall(jsonRequest(token, "/api/v1/bots/${botId.segment()}")), ::parseUser)

    /**
     * Withdraws the account's consent for the bot and returns the raw reply.
     */
    suspend fun revokeBotConsent(token: String, botId: String): JSONObject =
        objectCall(jsonRequest(token, "/api/v1/bots/${botId.segment()}/consent", "DELETE", JSONObject()))

    /**
     * A null revision is sent as JSON null, so the key is always present in the body.
     */
    suspend fun botConversation(token: String, botId: String, revision: String?): PalConversation =
        parseConversation(
            objectCall(
                jsonRequest(
                    token, "/api/v1/bots/${botId.segment()}/conversation", "POST",
                    JSONObject().put("revision", revision ?: JSONObject.NULL),
                ),
            ),
        )

    /** Without an action the current screen is read; an action is posted and answers the next screen. */
    suspend fun botFlow(token: String, conversationId: String, action: PalBotFlowAction?): PalBotFlowResult {
        // The same path serves reading and acting.
        val path = "/api/v1/conversations/${conversationId.segment()}/bot-flow"
        // A GET reads the current screen. An action is posted as its own JSON, and the reply is
        // the screen that follows it.
        val request = if (action == null) jsonRequest(token, path) else jsonRequest(token, path, "POST", action.json())
        // Both branches share one parser.
        return parseBotFlow(objectCall(request))
    }

    // ---------------------------------------------------------------- messages

    suspend fun messagePage(
        token: String,
        conversationId: String,
        threadPostId: String? = null,
        beforeSequence: Long? = null,
        limit: Int = 50,
    ): PalMessagesPage {
        // Parameters are added in a fixed order: thread, before, limit. For example, thread "p 1",
        // before 120 and limit 50 give "threadPostId=p+1&before=120&limit=50".
        val query = buildList {
            // A blank thread id is left out entirely rather than sent empty.
            threadPostId?.takeIf(String::isNotBlank)?.let { add("threadPostId=${it.query()}") }
            // The sequence is a number and is written unencoded; null leaves older-than paging
            // off.
            beforeSequence?.let { add("before=$it") }
            // The limit is always sent and clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
            add("limit=${limit.coerceIn(1, 100)}")
        }.joinToString("&")
        // The query list is never empty, since limit is always present, so the URL always has a
        // valid "?…".
        return parseMessagesPage(
            objectCall(jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}/messages?$query")),
        )
    }

    /**
     * All fields go through outgoingMessagePayload. clientId is required, and messageByClientId
     * can later look the message up by it if the reply is lost.
     */
    suspend fun sendMessage(
        token: String,
        conversationId: String,
        text: String,
        attachmentIds: List<String> = emptyList(),
        replyToId: String? = null,
        sourceMessageId: String? = null,
        sourceQuoteText: String? = null,
        supplementToId: String? = null,
        spoilerAttachmentIds: List<String> = emptyList(),
        mediaLayout: String = "grid",
        scheduledAt: String? = null,
        poll: PalPollDraft? = null,
        entities: List<PalTextEntity> = emptyList(),
        textBackgroundId: String? = null,
        threadPostId: String? = null,
        clientId: String,
    ): PalMessage = parseMessage(
        objectCall(
            jsonRequest(
                token, "/api/v1/conversations/${conversationId.segment()}/messages", "POST",
                outgoingMessagePayload(
                    text = text,
                    attachmentIds = attachmentIds,
                    replyToId = replyToId,
                    sourceMessageId = sourceMessageId,
                    sourceQuoteText = sourceQuoteText,
                    supplementToId = supplementToId,
                    spoilerAttachmentIds = spoilerAttachmentIds,
                    mediaLayout = mediaLayout,
                    scheduledAt = scheduledAt,
                    poll = poll,
                    entities = entities,
                    textBackgroundId = textBackgroundId,
                    threadPostId = threadPostId,
                    clientId = clientId,
                ),
            ),
        ),
    )

    /**
     * Finds a sent message by the client id given to sendMessage, through the message-deliveries
     * route.
     */
    suspend fun messageByClientId(token: String, conversationId: String, clientId: String): PalMessage =
        parseMessage(
            objectCall(
                jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}/message-deliveries/${clientId.segment()}"),
            ),
        )

    /**
     * Messages around the given one, read from the reply's "messages" array.
     */
    suspend fun messageContext(token: String, conversationId: String, messageId: String): List<PalMessage> =
        objectCall(
            jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}/messages/${messageId.segment()}/context"),
        ).objects("messages").map(::parseMessage)

    /**
     * Moves a message to another conversation and returns it as the server now holds it.
     */
    suspend fun moveMessage(token: String, conversationId: String, messageId: String, targetConversationId: String): PalMessage =
        parseMessage(
            objectCall(
                jsonRequest(
                    token,
                    "/api/v1/conversations/${conversationId.segment()}/messages/${messageId.segment()}/move",
                    "POST",
                    JSONObject().put("targetConversationId", targetConversationId),
                ),
            ),
        )

    /**
     * DELETE with an empty JSON body; only success or an exception is reported.
     */
    suspend fun deleteMessage(token: String, conversationId: String, messageId: String) {
        objectCall(
            jsonRequest(
                token, "/api/v1/conversations/${conversationId.segment()}/messages/${messageId.segment()}", "DELETE", JSONObject(),
            ),
        )
    }

    /**
     * Voters for one option, paged by offset; a negative offset is sent as 0.
     */
    suspend fun pollVoters(token: String, conversationId: String, messageId: String, optionId: String, offset: Int): PalPollVotersPage =
        parsePollVotersPage(
            optionId,
            objectCall(
                jsonRequest(
                    token,
                    "/api/v1/conversations/${conversationId.segment()}/messages/${messageId.segment()}/poll/voters" +
                        "?optionId=${optionId.query()}&offset=${offset.coerceAtLeast(0)}",
                ),
            ),
        )

    /**
     * Paged viewers of one message, with the same offset clamping as the poll voters.
     */
    suspend fun messageViewersPage(token: String, conversationId: String, messageId: String, offset: Int): MessageViewersPage =
        parseMessageViewersPage(
            objectCall(
                jsonRequest(
                    token,
                    "/api/v1/conversations/${conversationId.segment()}/messages/${messageId.segment()}/viewers" +
                        "?offset=${offset.coerceAtLeast(0)}",
                ),
            ),
        )

    /**
     * Search within one conversation, optionally narrowed to a thread.
     */
    suspend fun searchMessages(token: String, conversationId: String, threadPostId: String?, query: String): PalMessageSearchResults {
        // A blank or null thread id adds nothing to the URL.
        val thread = threadPostId?.takeIf(String::isNotBlank)?.let { "&threadPostId=${it.query()}" }.orEmpty()
        // The parser gets the query, conversation and thread too, with a blank thread passed as
        // null to match the URL.
        return parseMessageSearchResults(
            query,
            conversationId,
            threadPostId?.takeIf(String::isNotBlank),
            objectCall(
                jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}/messages/search?q=${query.query()}$thread"),
            ),
        )
    }

    // ---------------------------------------------------------------- attachments and media

    /**
     * Blocking OkHttp work runs on the IO dispatcher. The upload id lets a lost reply be found
     * again through attachmentByClientId.
     */
    suspend fun uploadAttachment(
        token: String,
        file: File,
        uploadName: String = file.name,
        uploadId: String = UUID.randomUUID().toString(),
        presentation: String = "standard",
        mimeType: String? = null,
    ): PalAttachment = withContext(Dispatchers.IO) {
        // Checked on the IO thread before the body is built, so a missing file never reaches the
        // network.
        require(file.isFile) { "Файл для отправки не найден" }
        // A caller MIME is kept only as a bare type/subtype. For example, " Image/PNG " becomes
        // "image/png", while "text/plain; charset=utf-8" falls back to canonicalMime.
        val effectiveMime = mimeType?.trim()?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9.+-]+/[a-z0-9.+-]+")) }
            ?: canonicalMime(file)
        // The upload name is used as given; only the MIME type is normalised.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", uploadName, file.asRequestBody(effectiveMime.toMediaTypeOrNull()))
            .build()
        // The presentation header is always sent, "standard" by default, unlike arkUpload, which
        // drops a blank one.
        val request = Request.Builder()
            .url(baseUrl + "/api/v1/attachments")
            .header("Authorization", "Bearer $token")
            .header("X-DrabeNor-Upload-Id", uploadId)
            .header("X-DrabeNor-Media-Presentation", presentation)
            .post(body)
            .build()
        // The request runs synchronously on the current thread. The use block then closes the
        // response even if ensureSuccess or parsing throws.
        val result = client.newCall(request).execute()
        // Parsing happens inside use, so the response is closed on every path.
        result.use {
            // A missing body reads as empty text. JSONObject("") then throws in parseAttachment,
            // unless ensureSuccess has already thrown.
            val text = it.body?.string().orEmpty()
            // A failure status throws DrabeNorApiException here, with the same 401 handling as
            // async calls.
            ensureSuccess(it, text)
            // The value of the use block is the attachment, which becomes the result of
            // withContext.
            parseAttachment(JSONObject(text))
        }
    }

    /** The attachment the server holds under this client upload id, or null when it has none (404). */
    suspend fun attachmentByClientId(token: String, uploadId: String): PalAttachment? = try {
        // The upload id is encoded as one path segment.
        parseAttachment(objectCall(jsonRequest(token, "/api/v1/attachments/by-client-id/${uploadId.segment()}")))
    } catch (error: DrabeNorApiException) {
        // Only 404 means the server never received the upload; any other error is rethrown.
        if (error.statusCode == 404) null else throw error
    }

    /**
     * A decrypted copy in this process's materialized folder. The bytes are checked against the
     * attachment's SHA-256 before they are cached, and kept encrypted per account.
     */
    suspend fun downloadAttachment(token: String, attachment: PalAttachment): File = withContext(Dispatchers.IO) {
        // The cache is split by a digest of the token, so each session reads and writes its own
        // area.
        val namespace = mediaNamespace(token)
        // Lowercased so it compares equal to the digest computed below.
        val expected = attachmentIntegritySha256(attachment).lowercase()
        // The key includes the expected hash, so content under a new hash for the same attachment
        // id never hits the old entry. A blank hash leaves the key ending in ":".
        val key = "attachment:${attachment.id}:$expected"
        // The visible name is cleaned the same way as uploads, for example "C:\dir\..report?.pdf"
        // becomes "report_.pdf".
        val fileName = safeFileName(attachment.name)
        // A cached copy is returned at once, without any network call.
        mediaCache.materialize(namespace, key, fileName)?.let { return@withContext it }
        // Absolute URLs are fetched as given, and relative ones are validated and joined to the
        // base URL by mediaUrl.
        val bytes = bytesCall(authorizedUrl(token, mediaUrl(attachment.downloadUrl)).get().build())
        // With no expected hash the bytes are cached unchecked.
        if (expected.isNotBlank()) {
            // A mismatch throws IllegalStateException before anything is written, so damaged bytes
            // never enter the cache.
            check(WindowsReleaseIdentity.digest(bytes) == expected) { "Файл повреждён при загрузке" }
        }
        // Written first and then materialized, so the returned file always comes from the cache.
        mediaCache.write(namespace, key, bytes)
        // A null from materialize right after the write becomes an IOException rather than a null
        // file.
        mediaCache.materialize(namespace, key, fileName) ?: throw IOException("Не удалось сохранить файл")
    }

    /**
     * Removes cached media for every session, not just the current one.
     */
    fun clearMediaCache() {
        mediaCache.clearAll()
    }

    /**
     * Only the namespace of this token is removed; other sessions' media stay.
     */
    fun purgeMediaCache(token: String) {
        mediaCache.purge(mediaNamespace(token))
    }

    // ---------------------------------------------------------------- search and contacts

    suspend fun globalSearch(token: String, query: String, scope: PalSearchScope): PalGlobalSearchResults {
        // The query is trimmed and encoded; the scope travels as its apiValue.
        val json = objectCall(jsonRequest(token, "/api/v1/search/global?q=${query.trim().query()}&scope=${scope.apiValue}"))
        // The result keeps the query exactly as passed, untrimmed, together with the scope.
        return PalGlobalSearchResults(
            query = query,
            scope = scope,
            users = json.objects("users").map(::parseUser),
            conversations = json.objects("conversations").map(::parseConversation),
        )
    }

    /**
     * Same trimming and scope as globalSearch, but capped at 40 results by the fixed limit.
     */
    internal suspend fun searchHistory(token: String, query: String, scope: PalSearchScope): PalHistorySearchResults =
        parseHistorySearchResults(
            query,
            scope,
            objectCall(jsonRequest(token, "/api/v1/search/history?q=${query.trim().query()}&scope=${scope.apiValue}&limit=40")),
        )

    /**
     * Unlike the other searches, the query is not trimmed before encoding.
     */
    suspend fun searchUsers(token: String, query: String): List<PalUser> =
        objectCall(jsonRequest(token, "/api/v1/users/search?q=${query.query()}")).objects("items").map(::parseUser)

    /**
     * The full user list from the reply's "items".
     */
    suspend fun allUsers(token: String): List<PalUser> =
        objectCall(jsonRequest(token, "/api/v1/users")).objects("items").map(::parseUser)

    /** Keyed by phone hash; the caller sends at most 5000 hashes per call. */
    suspend fun matchContacts(token: String, hashes: List<String>): Map<String, PalContactMatch> =
        objectCall(jsonRequest(token, "/api/v1/contacts/match", "POST", JSONObject().put("hashes", JSONArray(hashes))))
            .objects("matches")
            .map { PalContactMatch(it.getString("phoneHash"), parseUser(it.getJSONObject("user")), it.optBoolean("verified")) }
            .associateBy(PalContactMatch::phoneHash)

    // ---------------------------------------------------------------- stories, trends, stores

    suspend fun createStory(token: String, attachmentId: String, caption: String, vip: Boolean, overlays: JSONArray): PalStory =
        parseStory(
            objectCall(
                jsonRequest(
                    token, "/api/v1/stories", "POST",
                    JSONObject().put("attachmentId", attachmentId).put("caption", caption.trim()).put("vip", vip)
                        .put("textOverlays", overlays),
                ),
            ),
        )

    /**
     * Paged trends; the revision string is encoded into the query with the clamped offset.
     */
    internal suspend fun trends(token: String, offset: Int, revision: String): PalTrendsPage =
        parseTrendsPage(
            objectCall(jsonRequest(token, "/api/v1/trends?offset=${offset.coerceAtLeast(0)}&revision=${revision.query()}")),
        )

    /** The cover version is part of the URL, so a changed cover is never served from a cache. */
    suspend fun trendCover(token: String, item: PalTrend): ByteArray =
        bytesCall(jsonRequest(token, "/api/v1/trends/${item.id.segment()}/cover?v=${item.coverVersion.query()}"))

    /**
     * The query is trimmed and encoded.
     */
    suspend fun stores(token: String, query: String): List<PalStore> =
        objectCall(jsonRequest(token, "/api/v1/stores?query=${query.trim().query()}")).objects("items").map(::parseStore)

    /**
     * The numeric id goes into the path as is, with no encoding needed.
     */
    suspend fun store(token: String, storeId: Int): PalStore =
        parseStore(objectCall(jsonRequest(token, "/api/v1/stores/$storeId")))

    /** A 404 means the account owns no store. */
    suspend fun ownedStore(token: String): PalStore =
        parseStore(objectCall(jsonRequest(token, "/api/v1/me/store")))

    // ---------------------------------------------------------------- monetization

    /** With a token the account's plans; without one the public tariff list. */
    suspend fun monetizationCatalog(token: String? = null): PalMonetizationCatalog =
        if (token != null) parseMonetizationCatalog(objectCall(jsonRequest(token, "/api/v1/monetization/plans")))
        else parseMonetizationCatalog(objectCall(jsonRequest(null, "/api/v1/public/tariffs")))

    /**
     * optJSONObject yields null when "order" is missing or JSON null, so no order becomes a null
     * result rather than an error.
     */
    suspend fun latestMonetizationOrder(token: String): PalMonetizationOrder? =
        objectCall(jsonRequest(token, "/api/v1/me/monetization/orders/latest")).optJSONObject("order")
            ?.let(::parseMonetizationOrder)

    /**
     * Null quantities are sent as explicit JSON nulls, so all four keys are always present. The
     * attemptId goes with every order request.
     */
    suspend fun createMonetizationOrder(
        token: String,
        plan: String,
        attemptId: String,
        staffSeats: Int? = null,
        catalogItems: Int? = null,
        storageGb: Int? = null,
        trendsQuantity: Int? = null,
    ): PalMonetizationOrder = parseMonetizationOrder(
        objectCall(
            jsonRequest(
                token, "/api/v1/monetization/orders", "POST",
                JSONObject()
                    .put("plan", plan)
                    .put("attemptId", attemptId)
                    .put("staffSeats", staffSeats ?: JSONObject.NULL)
                    .put("catalogItems", catalogItems ?: JSONObject.NULL)
                    .put("storageGb", storageGb ?: JSONObject.NULL)
                    .put("trendsQuantity", trendsQuantity ?: JSONObject.NULL),
            ),
        ),
    )

    /**
     * Reads one of the account's orders by id.
     */
    suspend fun monetizationOrder(token: String, id: String): PalMonetizationOrder =
        parseMonetizationOrder(objectCall(jsonRequest(token, "/api/v1/me/monetization/orders/${id.segment()}")))

    /**
     * Only the email is trimmed; offer, method and receipt consent are sent exactly as given.
     */
    suspend fun startTariffPayment(
        token: String,
        id: String,
        email: String,
        offer: String,
        method: String,
        receiptConsent: String,
    ): PalMonetizationOrder = parseMonetizationOrder(
        objectCall(
            jsonRequest(
                token, "/api/v1/monetization/orders/${id.segment()}/payment", "POST",
                JSONObject().put("email", email.trim()).put("offer", offer).put("method", method)
                    .put("receiptConsent", receiptConsent),
            ),
        ),
    )

    // ---------------------------------------------------------------- account, devices, passkeys

    suspend fun startAccountRecovery(handle: String, contactType: String, contact: String): PalAccountRecoveryChallenge =
        parseAccountRecoveryChallenge(
            objectCall(
                jsonRequest(
                    null, "/api/v1/auth/recovery/start", "POST",
                    JSONObject().put("handle", handle).put("contactType", contactType).put("contact", contact),
                ),
            ),
        )

    /**
     * Unauthenticated: the verification token from the recovery flow authorises the new password.
     */
    suspend fun resetAccountPassword(verificationToken: String, password: String) {
        objectCall(
            jsonRequest(
                null, "/api/v1/auth/recovery/reset", "POST",
                JSONObject().put("verificationToken", verificationToken).put("password", password),
            ),
        )
    }

    /**
     * PUT with the current password, the new one and a security token; the reply content is
     * ignored.
     */
    suspend fun changePassword(token: String, currentPassword: String, newPassword: String, securityToken: String) {
        objectCall(
            jsonRequest(
                token, "/api/v1/me/password", "PUT",
                JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword)
                    .put("securityToken", securityToken),
            ),
        )
    }

    /**
     * Reads the account's security settings.
     */
    suspend fun accountSecurity(token: String): PalAccountSecurityStatus =
        parseAccountSecurityStatus(objectCall(jsonRequest(token, "/api/v1/me/security")))

    /**
     * Starts the protection setup; the reply describes the code challenge that
     * confirmAccountSecuritySetup answers.
     */
    suspend fun startAccountSecuritySetup(token: String, backupEmail: String, password: String): PalAccountSecurityChallenge =
        parseAccountSecurityChallenge(
            objectCall(
                jsonRequest(
                    token, "/api/v1/me/security/setup/start", "POST",
                    JSONObject().put("backupEmail", backupEmail).put("password", password),
                ),
            ),
        )

    /**
     * The code is trimmed, the PIN is sent as typed.
     */
    suspend fun confirmAccountSecuritySetup(token: String, challengeId: String, code: String, pin: String) {
        objectCall(
            jsonRequest(
                token, "/api/v1/me/security/setup/confirm", "POST",
                JSONObject().put("challengeId", challengeId).put("code", code.trim()).put("pin", pin),
            ),
        )
    }

    /**
     * DELETE on the security resource, with a JSON body holding the password and security token.
     */
    suspend fun disableAccountSecurity(token: String, password: String, securityToken: String) {
        objectCall(
            jsonRequest(
                token, "/api/v1/me/security", "DELETE",
                JSONObject().put("password", password).put("securityToken", securityToken),
            ),
        )
    }

    /**
     * This route answers with a bare array, hence arrayCall.
     */
    suspend fun deviceSessions(token: String): List<PalDeviceSession> {
        val items = arrayCall(jsonRequest(token, "/api/v1/me/sessions"))
        // mapNotNull drops array elements that are not objects, so [{"id":"a"}, 5] yields one
        // session.
        return (0 until items.length()).mapNotNull(items::optJSONObject).map(::parseDeviceSession)
    }

    /**
     * Ends a single session by id.
     */
    suspend fun revokeDeviceSession(token: String, id: String) {
        objectCall(jsonRequest(token, "/api/v1/me/sessions/${id.segment()}", "DELETE", JSONObject()))
    }

    /**
     * Same sessions path as the list, but DELETE with password and security token ends the others.
     */
    suspend fun revokeOtherDeviceSessions(token: String, password: String, securityToken: String) {
        objectCall(
            jsonRequest(
                token, "/api/v1/me/sessions", "DELETE",
                JSONObject().put("password", password).put("securityToken", securityToken),
            ),
        )
    }

    /** Starts a sign-in that another device of the account approves; qr asks for a code to scan. */
    suspend fun requestDeviceApproval(login: String, qr: Boolean = false): PalOutgoingDeviceApproval {
        // Unauthenticated, since the device has no session yet. Platform, installation id and
        // public key tell the approving device what is asking to sign in.
        val json = objectCall(
            jsonRequest(
                null, "/api/v1/auth/device-approval/options", "POST",
                JSONObject().put("login", login).put("qr", qr).put("platform", "windows")
                    .put("installationId", transport.installationId).put("publicKey", transport.publicKey),
            ),
        )
        // challengeId and pollToken are required and throw JSONException when missing. A missing
        // expiresAt becomes an empty string and a missing qrPayload becomes null.
        return PalOutgoingDeviceApproval(
            challengeId = json.getString("challengeId"),
            pollToken = json.getString("pollToken"),
            expiresAt = json.optString("expiresAt"),
            qrPayload = json.nullableString("qrPayload"),
        )
    }

    /** The other device's answer ("pending", "approved", "denied" …); the approved answer carries the new session. */
    suspend fun deviceApprovalStatus(challenge: PalOutgoingDeviceApproval): PalDeviceApprovalStatus {
        // The poll token proves the caller started this challenge.
        val status = objectCall(
            jsonRequest(
                null, "/api/v1/auth/device-approval/status", "POST",
                JSONObject().put("challengeId", challenge.challengeId).put("pollToken", challenge.pollToken),
            ),
        )
        // A session is parsed only for "approved"; every other status, including a missing one
        // read as "", carries none.
        return PalDeviceApprovalStatus(status.optString("status"), if (status.optString("status") == "approved") parseSession(status) else null)
    }

    /** Approves the sign-in that a scanned device-link code names; returns its challenge id. */
    suspend fun approveDeviceLink(token: String, code: String): String =
        objectCall(jsonRequest(token, "/api/v1/me/device-approvals/scan", "POST", JSONObject().put("payload", code)))
            .getString("challengeId")

    /** The WebAuthn request JSON for the passkey helper. */
    suspend fun passkeyLoginOptions(): String =
        objectCall(jsonRequest(null, "/api/v1/auth/passkey/options", "POST", JSONObject())).toString()

    /**
     * credential must be JSON text; invalid text throws JSONException before any request is sent.
     * Installation id and public key bind the session as in login.
     */
    suspend fun passkeyLogin(credential: String): PalSession = parseSession(
        objectCall(
            jsonRequest(
                null, "/api/v1/auth/passkey/complete", "POST",
                JSONObject().put("credential", JSONObject(credential))
                    .put("installationId", transport.installationId).put("publicKey", transport.publicKey),
            ),
        ),
    )

    /**
     * Passkeys of the account, from the reply's "items".
     */
    suspend fun passkeys(token: String): List<PalPasskey> =
        objectCall(jsonRequest(token, "/api/v1/me/passkeys")).objects("items").map(::parsePasskey)

    /**
     * Returns the whole reply as JSON text for the passkey helper, as passkeyLoginOptions does.
     */
    suspend fun passkeyRegistrationOptions(token: String): String =
        objectCall(jsonRequest(token, "/api/v1/me/passkeys/register/options", "POST", JSONObject())).toString()

    /**
     * The credential text is parsed into an object and nested, not sent as a string.
     */
    suspend fun registerPasskey(token: String, credential: String) {
        objectCall(
            jsonRequest(
                token, "/api/v1/me/passkeys/register/complete", "POST",
                JSONObject().put("credential", JSONObject(credential)),
            ),
        )
    }

    /**
     * Revocation needs the password; the passkey id is encoded into the path.
     */
    suspend fun revokePasskey(token: String, id: String, password: String) {
        objectCall(
            jsonRequest(token, "/api/v1/me/passkeys/${id.segment()}/revoke", "POST", JSONObject().put("password", password)),
        )
    }

    /**
     * The account's avatar gallery.
     */
    suspend fun avatars(token: String): PalAvatarGallery =
        parseAvatarGallery(objectCall(jsonRequest(token, "/api/v1/me/avatars")))

    /**
     * The updated profile is read from the reply's nested "user".
     */
    suspend fun selectAvatar(token: String, avatarId: String): PalUser =
        parseUser(
            objectCall(jsonRequest(token, "/api/v1/me/avatar", "PUT", JSONObject().put("avatarId", avatarId))).getJSONObject("user"),
        )

    /**
     * Also reads the nested "user", as selectAvatar does.
     */
    suspend fun deleteAvatar(token: String, avatarId: String): PalUser =
        parseUser(
            objectCall(jsonRequest(token, "/api/v1/me/avatars/${avatarId.segment()}", "DELETE", JSONObject())).getJSONObject("user"),
        )

    /**
     * Shares the privacy endpoint with the search-visibility switch; each call sends only its own
     * key.
     */
    suspend fun updateExternalMentions(token: String, mode: String): PalUser =
        parseUser(objectCall(jsonRequest(token, "/api/v1/me/privacy", "PUT", JSONObject().put("externalMentions", mode))))

    /**
     * Sends only the search-visibility key; the reply is parsed directly as the user.
     */
    suspend fun updateGlobalSearchVisibility(token: String, visible: Boolean): PalUser =
        parseUser(objectCall(jsonRequest(token, "/api/v1/me/privacy", "PUT", JSONObject().put("globalSearchVisible", visible))))

    /** Replaces the hashes of the account's phone book on the server. */
    suspend fun syncContactHashes(token: String, hashes: Set<String>, revision: Long) {
        // A Set has no order, so the array order may differ between calls with the same hashes;
        // duplicates are already impossible.
        objectCall(
            jsonRequest(
                token, "/api/v1/contacts/profile-phone", "PUT",
                JSONObject().put("phoneHashes", JSONArray(hashes.toList())).put("revision", revision),
            ),
        )
    }

    /**
     * Only the details text is trimmed; reasonKey is sent under the key "reason".
     */
    suspend fun report(token: String, targetType: String, targetId: String, reasonKey: String, details: String) {
        objectCall(
            jsonRequest(
                token, "/api/v1/reports", "POST",
                JSONObject().put("targetType", targetType).put("targetId", targetId).put("reason", reasonKey)
                    .put("details", details.trim()),
            ),
        )
    }

    // ---------------------------------------------------------------- conversation administration

    suspend fun createConversation(
        token: String,
        kind: String,
        title: String,
        description: String,
        memberIds: List<String>,
        handle: String,
    ): PalConversation = parseConversation(
        objectCall(
            jsonRequest(
                token, "/api/v1/conversations", "POST",
                JSONObject().put("kind", kind).put("title", title).put("description", description)
                    .put("memberIds", JSONArray(memberIds)).put("handle", handle.ifBlank { JSONObject.NULL }),
            ),
        ),
    )

    /** Null when the link asks for approval: the server keeps a join request instead of a membership. */
    suspend fun acceptInvitation(token: String, invitation: PalConversationInvitation): PalConversation? =
        objectCall(
            jsonRequest(
                token, "/api/v1/conversation-invitations/join", "POST",
                JSONObject().put("conversationId", invitation.conversationId).put("token", invitation.token),
            ),
        ).takeUnless { it.optBoolean("pending") }?.let(::parseConversation)

    /**
     * Adds several members in one call and returns the updated conversation.
     */
    suspend fun addConversationMembers(token: String, conversationId: String, userIds: List<String>): PalConversation =
        parseConversation(
            objectCall(
                jsonRequest(
                    token, "/api/v1/conversations/${conversationId.segment()}/members", "POST",
                    JSONObject().put("userIds", JSONArray(userIds)),
                ),
            ),
        )

    /**
     * Each of these three updates is a PUT to its own sub-path through conversationUpdate.
     */
    suspend fun renameConversation(token: String, conversationId: String, title: String): PalConversation =
        conversationUpdate(token, conversationId, "title", JSONObject().put("title", title))

    /**
     * Sends the blocked flag to the "block" sub-path.
     */
    suspend fun setConversationBlocked(token: String, conversationId: String, blocked: Boolean): PalConversation =
        conversationUpdate(token, conversationId, "block", JSONObject().put("blocked", blocked))

    /**
     * The period string is passed on unchecked.
     */
    suspend fun updateConversationAutoDelete(token: String, conversationId: String, period: String): PalConversation =
        conversationUpdate(token, conversationId, "auto-delete", JSONObject().put("period", period))

    /**
     * Removes the history but keeps the conversation itself.
     */
    suspend fun clearConversationHistory(token: String, conversationId: String) {
        objectCall(jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}/history", "DELETE", JSONObject()))
    }

    /**
     * Same conversation path as the read, with DELETE and an empty body.
     */
    suspend fun deleteConversation(token: String, conversationId: String) {
        objectCall(jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}", "DELETE", JSONObject()))
    }

    /**
     * part is appended unencoded, so callers pass fixed route names such as "title".
     */
    private suspend fun conversationUpdate(token: String, conversationId: String, part: String, body: JSONObject): PalConversation =
        parseConversation(objectCall(jsonRequest(token, "/api/v1/conversations/${conversationId.segment()}/$part", "PUT", body)))

    // ---------------------------------------------------------------- message operations

    suspend fun editMessage(
        token: String,
        original: PalMessage,
        text: String,
        entities: List<PalTextEntity>,
        attachmentIds: List<String>,
        spoilerAttachmentIds: List<String>,
        mediaLayout: String,
        textBackgroundId: String?,
    ): PalMessage = parseMessage(
        objectCall(
            jsonRequest(
                token, messagePath(original), "PATCH",
                JSONObject()
                    .put("text", text.trim())
                    .put("entities", textEntitiesJson(entities))
                    .put("attachmentIds", JSONArray(attachmentIds))
                    .put("spoilerAttachmentIds", JSONArray(spoilerAttachmentIds))
                    .put("mediaLayout", mediaLayout)
                    .put("textBackgroundId", textBackgroundId ?: JSONObject.NULL),
            ),
        ),
    )

    /**
     * One POST removes many messages; the id list is sent as a JSON array.
     */
    suspend fun bulkDeleteMessages(token: String, conversationId: String, messageIds: List<String>) {
        objectCall(
            jsonRequest(
                token, "/api/v1/conversations/${conversationId.segment()}/messages/bulk-delete", "POST",
                JSONObject().put("messageIds", JSONArray(messageIds)),
            ),
        )
    }

    /**
     * The pin state goes to the message's "/pin" sub-path; the reply is the updated message.
     */
    suspend fun setMessagePinned(token: String, message: PalMessage, pinned: Boolean): PalMessage =
        parseMessage(objectCall(jsonRequest(token, "${messagePath(message)}/pin", "PUT", JSONObject().put("pinned", pinned))))

    /** Removes the reaction when it is already the account's own on this message, else adds it. */
    suspend fun toggleReaction(token: String, message: PalMessage, emoji: String): PalMessage {
        // The choice depends only on the caller's copy of the message: an own reaction with this
        // emoji gives DELETE, anything else POST.
        val method = if (message.reactions.any { it.emoji == emoji && it.mine }) "DELETE" else "POST"
        // Both methods send the emoji in the body, and the updated message is returned.
        return parseMessage(objectCall(jsonRequest(token, "${messagePath(message)}/reaction", method, JSONObject().put("emoji", emoji))))
    }

    /** Each row pairs the reaction with the user who left it. */
    suspend fun reactionUsers(token: String, message: PalMessage): List<Pair<String, PalUser>> =
        objectCall(jsonRequest(token, "${messagePath(message)}/reaction-users")).objects("items")
            .map { it.getString("emoji") to parseUser(it.getJSONObject("user")) }

    /**
     * Votes for one option and returns the message with the new poll state.
     */
    suspend fun votePoll(token: String, message: PalMessage, optionId: String): PalMessage =
        parseMessage(objectCall(jsonRequest(token, "${messagePath(message)}/poll/vote", "POST", JSONObject().put("optionId", optionId))))

    /**
     * Closes the poll with an empty body.
     */
    suspend fun closePoll(token: String, message: PalMessage): PalMessage =
        parseMessage(objectCall(jsonRequest(token, "${messagePath(message)}/poll/close", "POST", JSONObject())))

    /**
     * Stories visible to the account, from "items".
     */
    suspend fun stories(token: String): List<PalStory> =
        objectCall(jsonRequest(token, "/api/v1/stories")).objects("items").map(::parseStory)

    /**
     * Built from the message's own conversation id and id, so the caller does not pass them
     * separately.
     */
    private fun messagePath(message: PalMessage): String =
        "/api/v1/conversations/${message.conversationId.segment()}/messages/${message.id.segment()}"

    // ---------------------------------------------------------------- requests

    private suspend fun arkRequest(token: String, path: String, method: String, body: JSONObject?): Request {
        // The path is validated first, so a bad path fails before a body or proof is built.
        val target = requireArkPath(path)
        // Uppercased so "post" and "POST" are treated alike.
        val verb = method.uppercase()
        // GET carries no body; every other method sends JSON, "{}" when none is given.
        val bytes = if (verb == "GET") ByteArray(0) else (body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)
        // The bearer token is always set, since ark calls need a session.
        val builder = Request.Builder().url(baseUrl + target).header("Authorization", "Bearer $token")
        // Non-GET methods always carry a JSON body, at least "{}".
        if (verb == "GET") builder.get() else builder.method(verb, bytes.toRequestBody(jsonMediaType))
        // The proof checks look only at the route without its query, but the proof line signs the
        // full target.
        val bare = target.substringBefore('?')
        // A proof is attached only when the route is a candidate and the verb, route and body
        // require one; otherwise the request goes unsigned.
        if (WindowsCallProof.httpCandidate(bare) && WindowsCallProof.httpRequired(verb, bare, bytes)) {
            // The request is built once here only so clientProof can read its method.
            val proof = clientProof(token, builder.build(), target, bytes)
            // The proof JSON is sent Base64-encoded in a header, so the body stays exactly the
            // bytes the proof covers.
            builder.header(CLIENT_PROOF_HEADER, Base64.getEncoder().encodeToString(proof.toString().toByteArray(Charsets.UTF_8)))
        }
        // Built again after the header is added; the earlier build is not reused.
        return builder.build()
    }

    /**
     * The proof binds the token, a line such as "HTTP POST /x", the exact body bytes and the
     * measured release identity.
     */
    private suspend fun clientProof(token: String, original: Request, target: String, body: ByteArray): JSONObject =
        WindowsCallProof.create(
            token,
            "HTTP ${original.method} $target",
            body,
            releaseIdentity.measure(),
            requireDeviceSigner()::signTransportInput,
        )

    /**
     * Unlike arkRequest the path is not validated, and the method is compared as given, so it must
     * already be uppercase.
     */
    private fun jsonRequest(token: String?, path: String, method: String = "GET", body: JSONObject? = null): Request {
        // The path is appended to the base URL directly, with any query already encoded by the
        // caller.
        val builder = Request.Builder().url(baseUrl + path)
        // A null token means an unauthenticated call with no Authorization header.
        token?.let { builder.header("Authorization", "Bearer $it") }
        // As in arkRequest, a body-less non-GET call sends "{}".
        if (method == "GET") builder.get() else builder.method(
            method,
            (body ?: JSONObject()).toString().toRequestBody(jsonMediaType),
        )
        // No client proof is ever attached on this path.
        return builder.build()
    }

    /**
     * Returns the builder, so the caller still chooses the method.
     */
    private fun authorizedUrl(token: String, url: String): Request.Builder =
        Request.Builder().url(url).header("Authorization", "Bearer $token")

    /** Relative download paths are resolved against the API base URL. */
    private fun mediaUrl(url: String): String =
        if (url.startsWith("https://") || url.startsWith("http://")) url else baseUrl + requireArkPath(url)

    /**
     * A blank reply, such as an empty 204, becomes an empty object, so the many callers that
     * ignore the reply still succeed.
     */
    internal suspend fun objectCall(request: Request): JSONObject =
        call(request) { text -> if (text.isBlank()) JSONObject() else JSONObject(text) }

    /**
     * The array counterpart of objectCall, with the same blank-body rule.
     */
    private suspend fun arrayCall(request: Request): JSONArray =
        call(request) { text -> if (text.isBlank()) JSONArray() else JSONArray(text) }

    /**
     * Same lifecycle as call(), but the body is returned as bytes and only read as text when the
     * status failed.
     */
    private suspend fun bytesCall(request: Request): ByteArray = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancels the call for any cause, including a null one.
        continuation.invokeOnCancellation { call.cancel() }
        // Asynchronous: the OkHttp dispatcher runs the call, and the callback resumes the
        // coroutine.
        call.enqueue(object : Callback {
            // Network errors, timeouts and cancellations arrive here as IOException.
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) continuation.resumeWithException(e)
            }

            // Runs on an OkHttp dispatcher thread, so any onSessionRejected call made by
            // ensureSuccess runs there too.
            override fun onResponse(call: Call, response: Response) {
                // runCatching collects a thrown error into the outcome instead of letting it
                // escape the callback thread.
                val outcome = runCatching {
                    // use closes the response on every path, including the cancellation throw.
                    response.use {
                        // A caller that is no longer waiting gets nothing, and the body is not
                        // read.
                        if (!continuation.isActive) throw CancellationException()
                        // ensureSuccess always throws here, since it is called only for failed
                        // statuses.
                        if (!it.isSuccessful) ensureSuccess(it, it.body?.string().orEmpty())
                        // A missing body yields an empty array.
                        it.body?.bytes() ?: ByteArray(0)
                    }
                }
                // The active check stops a second resume after cancellation.
                if (continuation.isActive) continuation.resumeWith(outcome)
            }
        })
    }

    /**
     * Shared engine of objectCall and arrayCall: parse turns the body text into the result, and
     * its errors reach the caller.
     */
    private suspend fun <T> call(request: Request, parse: (String) -> T): T = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancels the call for any cause, including a null one.
        continuation.invokeOnCancellation { call.cancel() }
        // enqueue keeps the coroutine suspended, not blocking a thread, while OkHttp works.
        call.enqueue(object : Callback {
            // Network errors, timeouts and cancellations arrive here as IOException.
            override fun onFailure(call: Call, e: IOException) {
                // Resumes only while active, because resuming a cancelled continuation again
                // would throw.
                if (continuation.isActive) continuation.resumeWithException(e)
            }

            // Called on an OkHttp thread once headers arrive; the body is read here.
            override fun onResponse(call: Call, response: Response) {
                // Exceptions from reading, ensureSuccess or parse become a failed Result, resumed
                // below.
                val outcome = runCatching {
                    response.use {
                        // When the caller is already cancelled, the body is not read, and use
                        // still closes the response.
                        if (!continuation.isActive) throw CancellationException()
                        // A missing body counts as empty text, which both parsers map to an empty
                        // result.
                        val text = it.body?.string().orEmpty()
                        // Checked before parsing, so an error page never reaches parse.
                        ensureSuccess(it, text)
                        // parse runs on the callback thread while the response is still open.
                        parse(text)
                    }
                }
                // Failures from ensureSuccess or parse reach the caller as exceptions.
                if (continuation.isActive) continuation.resumeWith(outcome)
            }
        })
    }

    /**
     * The detail may be a plain string or an object with a message and a code. The message is the
     * server's text verbatim, since callers compare it; a body that is not JSON falls back to a
     * generic text with the status code.
     */
    internal fun ensureSuccess(response: Response, body: String) {
        // Successful statuses leave at once, with no callback and no exception.
        if (response.isSuccessful) return
        // A body that is not JSON, or has no "detail", yields null, and the message then stays
        // empty.
        val detail = runCatching { JSONObject(body).opt("detail") }.getOrNull()
        // For example, {"detail":"Busy"} gives "Busy", and {"detail":{"message":"Bad","code":"x"}}
        // gives "Bad" with code "x".
        val message = when (detail) {
            is String -> detail
            is JSONObject -> detail.optString("message")
            else -> ""
        }
        // A code is read only when detail is an object.
        val code = (detail as? JSONObject)?.nullableString("code")
        // Only the delta-seconds form of Retry-After is read; an HTTP date leaves it null.
        val retryAfter = response.header("Retry-After")?.trim()?.toIntOrNull()?.takeIf { it >= 0 }
        // A refused sign-out (the session is already gone, e.g. the account was deleted) ends it anyway.
        if (response.code == 401 && response.request.url.encodedPath != "/api/v1/auth/logout") response.request.header("Authorization")?.removePrefix("Bearer ")?.let { onSessionRejected?.invoke(it) }
        // Carries the message, HTTP status, optional server code and optional retry delay; a blank
        // message becomes a generic text with the status.
        throw DrabeNorApiException(
            message.ifBlank { "Сервер ПалКонт вернул ошибку ${response.code}" },
            response.code,
            code,
            retryAfter,
        )
    }

    /** The declared type of the file name wins over the probed one, as for received attachments. */
    internal fun canonicalMime(file: File): String = canonicalMediaMime(
        file.name,
        runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
            ?: URLConnection.guessContentTypeFromName(file.name)
            ?: "application/octet-stream",
    )

    /** Keeps letters, digits, dots, dashes, underscores and spaces; the path part is dropped. */
    internal fun safeFileName(name: String): String =
        name.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^\\p{L}\\p{N}._ -]"), "_")
            .trim().trimStart('.')
            .take(MAX_FILE_NAME_CHARS)
            .ifBlank { "file" }

    /**
     * A caller-supplied path must stay inside the API: an absolute "/api/v1/..." path with an
     * optional query, no scheme, no dot segments, no fragment and no whitespace.
     */
    internal fun requireArkPath(path: String): String {
        // Only the part before "?" is checked for dot segments, so ".." in the query does not trip
        // that test.
        val route = path.substringBefore('?')
        require(
            path.startsWith("/api/v1/") &&
                route.split('/').none { it == ".." || it == "." } &&
                !path.contains("://") && !path.contains('#') && !path.contains('\\') &&
                path.none { it.isWhitespace() || it.isISOControl() },
        ) { "Недопустимый адрес запроса" }
        // The path is returned unchanged; nothing is normalised or encoded.
        return path
    }

    /**
     * Every proof and approval signature goes through this call, so a transport without a signer
     * fails those with IllegalStateException before any request.
     */
    internal fun requireDeviceSigner(): DesktopTransportSigner =
        transport.signer ?: throw IllegalStateException("Защищённая подпись устройства недоступна")

    /** Form encoding inside one path segment: "a b/c" becomes "a+b%2Fc". */
    private fun String.segment(): String = URLEncoder.encode(this, Charsets.UTF_8)

    /**
     * Same form encoding as segment, applied to query values; for example "a&b" becomes "a%26b".
     */
    private fun String.query(): String = URLEncoder.encode(this, Charsets.UTF_8)

    /**
     * The first 32 characters of the token's digest, so a new token after another sign-in gets a
     * new cache namespace.
     */
    private fun mediaNamespace(token: String): String = WindowsReleaseIdentity.digest(token.toByteArray()).take(32)

    /**
     * Constants read only inside this client.
     */
    private companion object {
        // Sent on every request by the interceptor.
        const val USER_AGENT = "DrabeNor-Windows/0.3.128 (133)"
        // Appended to the base URL to open the live socket.
        const val LIVE_PATH = "/api/v1/live"
        // Header that arkRequest fills with the Base64 proof.
        const val CLIENT_PROOF_HEADER = "X-DrabeNor-Client-Proof"
        // Key under which prepareSignal adds the proof to a copied signal.
        const val SIGNAL_PROOF_FIELD = "clientProof"
        // Upper bound on the cleaned name length that safeFileName applies after trimming.
        const val MAX_FILE_NAME_CHARS = 180
    }
}
