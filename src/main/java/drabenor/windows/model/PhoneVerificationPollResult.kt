/*
 * Holds one poll response for a phone verification: a phase plus an optional confirmation, error
 * code, retry time and mobile-ID details. The phase alone decides the next step. PENDING keeps
 * polling, while FAILED, EXPIRED and CLOSED allow a restart. VERIFIED allows neither.
 */
package drabenor.windows.model

class PhoneVerificationPollResult(
    val phase: PhoneVerificationPhase,
    val confirmation: PalVerificationConfirmation? = null,
    val errorCode: String? = null,
    val retryAvailableAt: String? = null,
    val mobileIdStep: MobileIdStep? = null,
    val mobileIdCodeError: Boolean = false
) {
    val canRestart
        get() = phase in setOf(
            PhoneVerificationPhase.FAILED,
            PhoneVerificationPhase.EXPIRED,
            PhoneVerificationPhase.CLOSED
        )

    val shouldPoll get() = phase == PhoneVerificationPhase.PENDING
}
