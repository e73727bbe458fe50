/*
 * Builds WebAuthn client data JSON with a fixed origin and crossOrigin false. It also maps
 * attachment, user verification and attestation strings to numeric codes, returning 0 for any
 * unrecognised string, including an empty one.
 */
@file:JvmName("WindowsPasskeyBrokerKt")

package drabenor.windows.data

import org.json.JSONObject

const val DRABENOR_WEBAUTHN_ORIGIN = "https://messenger.example"

fun buildPasskeyClientData(type: String, challenge: String): String = JSONObject()
    .put("type", type)
    .put("challenge", challenge)
    .put("origin", DRABENOR_WEBAUTHN_ORIGIN)
    .put("crossOrigin", false)
    .toString()

fun passkeyAuthenticatorAttachment(value: String): Int = when (value) {
    "platform" -> 1
    "cross-platform" -> 2
    else -> 0
}

fun passkeyUserVerification(value: String): Int = when (value) {
    "required" -> 1
    "preferred" -> 2
    "discouraged" -> 3
    else -> 0
}

fun passkeyAttestation(value: String): Int = when (value) {
    "none" -> 1
    "indirect" -> 2
    "direct" -> 3
    else -> 0
}
