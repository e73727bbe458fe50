/*
 * Adapts a client factory into the registration transport. Each call asks the factory for a client
 * at the fixed version and forwards to the matching phone-verification or registration request.
 * Registration keeps the client it used, so revoke can log the new session out through that same
 * client. If revoke is called before register, nothing is sent.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalSession
import drabenor.windows.model.PhoneVerificationPollResult

internal class RegistrationSessionTransport(
    private val client: suspend (Int) -> DrabeNorApiClient,
    private val version: Int,
) : RegistrationTransport {
    /**
     * This is set only inside register. It stays null until then, which makes revoke a no-op.
     */
    private var registrationApi: DrabeNorApiClient? = null

    override suspend fun capabilities(): PalPhoneVerificationCapabilities = client(version).phoneVerificationMethods()
    override suspend fun start(provider: String, phone: String): PalPhoneVerificationChallenge = client(version).startPhoneProviderVerification(provider, phone, saveOnResolve = true)
    override suspend fun status(id: String): PhoneVerificationPollResult = client(version).phoneProviderVerificationStatus(id)
    override suspend fun submitMobileIdCode(id: String, code: String): Boolean = client(version).submitMobileIdCode(id, code)
    override suspend fun register(handle: String, name: String, password: String, gender: String, proof: String): PalSession {
        // The client used for registration is kept so the new session can be revoked later.
        val target = client(version).also { registrationApi = it }
        // Discoverability, account history and the media cache are always switched on. The handle,
        // name, password, gender and proof are passed through unchanged.
        return target.register(handle, name, password, gender = gender, discoverable = true, saveAccountHistory = true, enableMediaCache = true, verificationProof = proof)
    }
    override suspend fun revoke(session: PalSession) {
        registrationApi?.logout(session.token)
    }
}
