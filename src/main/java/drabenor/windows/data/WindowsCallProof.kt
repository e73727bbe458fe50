/*
 * Decides which call-related HTTP requests need a signed release proof, and builds that proof.
 * httpCandidate is a quick path-prefix filter, and httpRequired narrows the choice by method and
 * exact path. create uses input to build newline-joined signing bytes, passes them as Base64 to
 * the caller's sign callback, and returns the proof as JSON.
 */
package drabenor.windows.data

import java.util.Base64
import java.util.UUID
import org.json.JSONObject

object WindowsCallProof {
    const val SCHEME = "drabenor-windows-release-operation-v1"
    val SIGNALS = setOf(
        "call.invite", "call.accept", "call.offer", "call.answer",
        "call.conference-migrate", "call.conference-ready", "call.conference-activate",
    )

    fun httpCandidate(path: String): Boolean =
        path.startsWith("/api/v1/calls/") || path.startsWith("/api/v1/call-conferences") ||
            path.startsWith("/api/v1/live-sessions")

    fun httpRequired(method: String, rawPath: String, body: ByteArray): Boolean {
        val path = rawPath.trimEnd('/')
        // Trailing slashes are stripped first, so a GET to "/api/v1/calls/ice/" also requires
        // proof.
        if (method == "GET") return path == "/api/v1/calls/ice"
        if (method == "POST" && path.matches(Regex("/api/v1/call-conferences/[^/]+/invitations/respond"))) {
            // If the body is not valid JSON, or "decision" is missing or has any other value,
            // proof is required; only {"decision":"decline"} returns false.
            return runCatching {
                JSONObject(body.toString(Charsets.UTF_8)).optString("decision") != "decline"
            }.getOrDefault(true)
        }
        if (method !in setOf("POST", "PUT", "PATCH")) return false
        if (path in setOf(
                "/api/v1/live-sessions", "/api/v1/call-conferences", "/api/v1/calls/protection/bind",
                "/api/v1/calls/protection/findings", "/api/v1/calls/protection/warnings",
            ) || path.matches(Regex("/api/v1/live-sessions/[^/]+/(start|join)")) ||
            path.matches(Regex("/api/v1/call-conferences/[^/]+/(invitations|settings|link|share)"))) return true
        return false
    }

    fun input(token: String, resource: String, digest: String, time: Long, nonce: String, payload: ByteArray): ByteArray =
        listOf(SCHEME, resource, WindowsReleaseIdentity.digest(token.toByteArray()), digest, time.toString(), nonce, WindowsReleaseIdentity.digest(payload))
            .joinToString("\n").toByteArray()

    suspend fun create(
        token: String,
        resource: String,
        payload: ByteArray,
        measurement: JSONObject,
        sign: suspend (String) -> String,
    ): JSONObject {
        // getString throws if the measurement lacks this key.
        val digest = measurement.getString("windowsReleaseSha256")
        // This is whole seconds since the epoch, not milliseconds.
        val now = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        val input = input(token, resource, digest, now, nonce, payload)
        val signature = sign(Base64.getEncoder().encodeToString(input))
        return JSONObject().put("scheme", SCHEME).put("releaseSha256", digest)
            .put("time", now).put("nonce", nonce).put("signature", signature)
    }
}
