/*
 * Pairs a contact link kind with its stored value and display text.
 */
package drabenor.windows.model

data class PalProfileContactLink(
    val kind: PalProfileLinkKind,
    val value: String,
    val label: String
)
