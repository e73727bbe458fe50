/*
 * Adapts the account phone-linking flow to DrabeNor API calls, with a session token and user id
 * fixed at construction. Capability and status lookups go out without the token, while starting,
 * security confirmation, completion and the profile read all send it. confirmSecurity returns a
 * string, and complete takes a security token string alongside the proof and password.
 */
package drabenor.windows.data

import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.PalUser
import drabenor.windows.model.PhoneVerificationPollResult
import drabenor.windows.state.AccountPhoneTransport

internal class ApiAccountPhoneTransport(
  private val api: DrabeNorApiClient,
  private val token: String,
  private val userId: String,
) : AccountPhoneTransport {
  override suspend fun capabilities(): PalPhoneVerificationCapabilities = api.phoneVerificationMethods()
  /**
   * Passes a fixed true argument ahead of changing, and complete does the same.
   */
  override suspend fun start(
    provider: String,
    phone: String,
    password: String,
    changing: Boolean,
  ): PalPhoneVerificationChallenge = api.startAccountPhoneLink(token, provider, phone, password, true, changing)
  /**
   * Polls by challenge id alone, with no token.
   */
  override suspend fun status(id: String): PhoneVerificationPollResult = api.phoneProviderVerificationStatus(id)
  override suspend fun startSecurity(action: String, password: String): PalAccountSecurityChallenge = api.startProtectedAction(token, action, password)
  override suspend fun confirmSecurity(id: String, code: String, pin: String): String = api.confirmProtectedAction(token, id, code, pin)
  override suspend fun complete(
    proof: String,
    password: String,
    securityToken: String,
    changing: Boolean,
  ): PalUser = api.completeAccountPhoneLink(token, proof, password, securityToken, true, changing)
  override suspend fun ownProfile(): PalPublicProfile = api.publicProfile(token, userId)
}
