/*
 * Saves gender, birth date and dating settings for the signed-in user. In demo mode it only
 * returns a locally edited copy; otherwise it sends a gender change first when needed, confirms
 * the session and API are unchanged, then pushes the full public profile.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalDatingProfile
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

internal suspend fun DesktopController.updatePalPara(
    normalizedGender: String,
    birthDate: String,
    dating: PalDatingProfile,
    datingConsent: Boolean,
    current: PalSession,
    currentApi: DrabeNorApiClient?,
): PalUser {
    // Only "male" or "female" values that differ from the stored gender count as a change; any
    // other value leaves gender untouched.
    val genderChanged = normalizedGender in setOf("male", "female") &&
        current.user.gender != normalizedGender
    val userWithGender = if (demoMode) {
        // This returns from the whole function, so demo mode makes no API calls.
        return current.user.copy(
            gender = if (genderChanged) normalizedGender else current.user.gender,
            birthDate = birthDate,
            dating = dating.copy(
                consentVersion = if (dating.enabled) {
                    "1.0-2026-08-07"
                } else {
                    current.user.dating.consentVersion
                },
            ),
        )
    } else {
        val unchanged = if (genderChanged) {
            requireNotNull(currentApi).updateProfileGender(
                current.token,
                normalizedGender,
            )
        } else {
            current.user
        }
        val stillCurrent =
            DesktopSessionFence.capture(current).matches(session) && api === currentApi
        // A replaced session or API aborts with cancellation before the profile write.
        if (!stillCurrent) throw CancellationException()
        unchanged
    }
    require(userWithGender.id == current.user.id) { "Не удалось подтвердить обновление профиля" }
    return requireNotNull(currentApi).updatePublicProfile(
        current.token,
        userWithGender,
        userWithGender.displayName,
        userWithGender.bio,
        userWithGender.allowNonContactCalls,
        userWithGender.allowContentCopy,
        birthDate,
        dating,
        datingConsent,
    )
}
