/*
 * Network operations RegistrationSession relies on: capabilities, starting and polling a phone
 * challenge, registering, and revoking a session.
 */
package drabenor.windows.state

import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalSession
import drabenor.windows.model.PhoneVerificationPollResult

interface RegistrationTransport {
    suspend fun capabilities(): PalPhoneVerificationCapabilities
    suspend fun start(provider: String, phone: String): PalPhoneVerificationChallenge
    suspend fun status(id: String): PhoneVerificationPollResult
    /**
     * The default throws, so only implementations that override it support SMS code entry.
     */
    suspend fun submitMobileIdCode(id: String, code: String): Boolean {
        error("Подтверждение кода недоступно")
    }
    suspend fun register(
        handle: String,
        name: String,
        password: String,
        gender: String,
        proof: String
    ): PalSession
    /**
     * Called under NonCancellable when a created session is not accepted.
     */
    suspend fun revoke(session: PalSession)
}
