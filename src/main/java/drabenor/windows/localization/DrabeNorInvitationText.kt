/*
 * Carries a built invitation: its description, full share text and link.
 */
package drabenor.windows.localization

data class DrabeNorInvitationText(
    val description: String,
    val text: String,
    val link: String,
)
