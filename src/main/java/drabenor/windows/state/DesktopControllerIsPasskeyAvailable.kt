/*
 * Reports whether passkeys can be used, as the passkey broker says.
 */
package drabenor.windows.state

val DesktopController.isPasskeyAvailable: Boolean
    get() = passkeyBroker.isAvailable
