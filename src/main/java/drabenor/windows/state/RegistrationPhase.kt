/*
 * Registration steps from contact entry through submission to a final outcome.
 */
package drabenor.windows.state

enum class RegistrationPhase {
    CONTACT,
    PROVIDER,
    PROFILE,
    SUBMITTING,
    UNCERTAIN,
    COMPLETE,
    FAILED
}
