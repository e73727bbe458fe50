/*
 * Provides the signed-in support account that the support tests share. It tries the fixed password
 * first and registers the account only when the server answers 401, so later runs sign in to the
 * same account.
 */
package drabenor.windows.support

import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalSession
import drabenor.windows.state.confirmOnPhonePage
import drabenor.windows.state.withStandInClient

internal const val SUPPORT_PASSWORD = "support-test-password"

/** The one @support of the stand-in's world: signed in, or registered on first use. */
internal fun supportSession(): PalSession = withStandInClient { client ->
    try {
        client.login("support", SUPPORT_PASSWORD)
    } catch (error: DrabeNorApiException) {
        // Any other API error is rethrown, so only a refused sign-in leads to registration.
        if (error.statusCode != 401) throw error
        // Registered as a person does: the phone is confirmed on the stand-in's page, then the proof is sent.
        val challenge = client.startPhoneProviderVerification("vk", "+7901" + (1_000_000 + (Math.random() * 8_999_999).toLong()))
        confirmOnPhonePage(requireNotNull(challenge.actionUrl))
        // requireNotNull fails at once if confirming on the page left no verification token.
        val proof = requireNotNull(client.phoneProviderVerificationStatus(challenge.id).confirmation?.verificationToken)
        client.register("support", "support", SUPPORT_PASSWORD, gender = "female", verificationProof = proof)
    }
}
