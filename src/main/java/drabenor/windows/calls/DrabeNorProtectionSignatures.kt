/*
 * Verifies a signed JSON envelope and returns its payload parsed as a JSONObject, or null if any
 * check fails. The envelope must name the expected scheme and carry a Base64 payload, a Base64
 * signature and a key id. The key id picks out keys from the comma-separated list of Base64 X.509
 * EC public keys. The signature is checked with SHA-256/ECDSA over the domain bytes followed by
 * the payload.
 */
package drabenor.windows.calls

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import drabenor.windows.data.DesktopAntiSpam

object DrabeNorProtectionSignatures {
    /**
     * runCatching turns every failure into null: a missing field, bad Base64, a failed require, a
     * bad key or a payload that is not valid JSON.
     */
    fun verify(
        envelope: JSONObject, scheme: String, domain: ByteArray,
        publicKeys: String = DesktopAntiSpam.bundledModerationPolicyPublicKeys()
    ): JSONObject? = runCatching {
        require(envelope.getString("scheme") == scheme)
        val encoded = envelope.getString("payloadB64")
        val encodedSignature = envelope.getString("signatureB64")
        require(encoded.length in 1..6_000_000 && encodedSignature.length in 1..512)
        val payload = Base64.getDecoder().decode(encoded)
        val signature = Base64.getDecoder().decode(encodedSignature)
        val keyId = envelope.getString("keyId")
        require(keyId.matches(Regex("[0-9a-f]{24}")))
        // A key that fails to decode or parse counts as false, so the remaining keys are still
        // tried; verification succeeds if any one key matches.
        require(publicKeys.split(",").map(String::trim).filter(String::isNotEmpty).any { encodedKey ->
            runCatching {
                val der = Base64.getDecoder().decode(encodedKey)
                // The key id is the first 24 hex characters of the key's SHA-256.
                if (DrabeNorCallProtectionModel.sha256(der).take(24) != keyId) return@runCatching false
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
                Signature.getInstance("SHA256withECDSA").run {
                    // The domain bytes go in before the payload, so a signature only verifies if
                    // the signer used the same domain prefix.
                    initVerify(key); update(domain); update(payload); verify(signature)
                }
            }.getOrDefault(false)
        })
        JSONObject(String(payload, Charsets.UTF_8))
    }.getOrNull()
}
