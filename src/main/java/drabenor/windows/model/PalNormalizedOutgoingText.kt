/*
 * Pairs outgoing message text with the list of PalTextEntity values that go with it.
 */
package drabenor.windows.model

data class PalNormalizedOutgoingText(
    val text: String,
    val entities: List<PalTextEntity>
)
