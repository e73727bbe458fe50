/*
 * Enumerates the phases a phone verification can be in.
 */
package drabenor.windows.model

enum class PhoneVerificationPhase { PENDING, VERIFIED, FAILED, EXPIRED, CLOSED }
