/*
 * Immutable account security settings; every field defaults to off, empty or null.
 */
package drabenor.windows.model

data class PalAccountSecurityStatus(
    val configured: Boolean = false,
    val secondaryEmail: String = "",
    val pinConfigured: Boolean = false,
    val recoveryEnabled: Boolean = false,
    val updatedAt: String? = null
)
