/*
 * Enumerates the states a phone provider registration check can report.
 */
package drabenor.windows.model

enum class PhoneProviderRegistrationAvailability {
    CHECKING,
    CONNECTION_ERROR,
    NOT_CONFIGURED,
    REGISTRATION_UNAVAILABLE,
    READY
}
