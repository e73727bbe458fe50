/*
 * Immutable value describing one phone verification method; all four fields are required strings.
 */
package drabenor.windows.model

data class PalPhoneVerificationMethod(
    val id: String,
    val title: String,
    val kind: String,
    val assurance: String,
)
