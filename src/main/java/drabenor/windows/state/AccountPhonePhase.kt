/*
 * Enumerates seven named phases an account phone flow can occupy.
 */
package drabenor.windows.state

enum class AccountPhonePhase {
    ENTRY,
    PROVIDER,
    SECURITY,
    SAVING,
    UNCERTAIN,
    COMPLETE,
    FAILED,
}
