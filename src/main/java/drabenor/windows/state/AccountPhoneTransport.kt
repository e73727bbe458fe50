/*
 * Declares the suspending calls an account phone flow relies on: reading verification
 * capabilities, starting a phone challenge with a provider, phone, password and change flag,
 * polling a challenge by id, opening and confirming an account security challenge, completing with
 * a proof and security token to obtain a user, and fetching the caller's own profile. Every member
 * suspends, so callers must invoke it from a coroutine.
 */
package drabenor.windows.state

import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.PalUser
import drabenor.windows.model.PhoneVerificationPollResult

internal interface AccountPhoneTransport {
    suspend fun capabilities(): PalPhoneVerificationCapabilities
    suspend fun start(
        provider: String,
        phone: String,
        password: String,
        changing: Boolean,
    ): PalPhoneVerificationChallenge

    suspend fun status(id: String): PhoneVerificationPollResult
    suspend fun startSecurity(action: String, password: String): PalAccountSecurityChallenge

    suspend fun confirmSecurity(
        id: String,
        code: String,
        pin: String,
    ): String

    suspend fun complete(
        proof: String,
        password: String,
        securityToken: String,
        changing: Boolean,
    ): PalUser

    suspend fun ownProfile(): PalPublicProfile
}
