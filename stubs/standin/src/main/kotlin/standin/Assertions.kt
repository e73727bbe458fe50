// Stand-in (not part of the product): the opaque transport assertion. A transport mints it with the
// secret of its state folder; the stand-in server checks it on every API request.
package standin

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object Assertions {
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun mint(secret: ByteArray, installationId: String, publicKey: String): String {
        val payload = JSONObject()
            .put("installationId", installationId)
            .put("publicKey", publicKey)
            .put("issuedAt", System.currentTimeMillis())
            .toString()
        val body = encoder.encodeToString(payload.toByteArray())
        return "$body.${encoder.encodeToString(hmac(secret, body))}"
    }

    /** The assertion's payload, or null when it was not minted with [secret]. */
    fun verify(secret: ByteArray, value: String?): JSONObject? {
        val text = value?.trim().orEmpty()
        val body = text.substringBefore('.', "")
        val mac = text.substringAfter('.', "")
        if (body.isEmpty() || mac.isEmpty()) return null
        val expected = hmac(secret, body)
        val given = runCatching { decoder.decode(mac) }.getOrNull() ?: return null
        if (!java.security.MessageDigest.isEqual(expected, given)) return null
        return runCatching { JSONObject(String(decoder.decode(body))) }.getOrNull()
    }

    private fun hmac(secret: ByteArray, body: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(body.toByteArray())
}
