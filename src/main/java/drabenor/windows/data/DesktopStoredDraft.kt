/*
 * Immutable value pairing draft text with its entities, empty by default.
 */
package drabenor.windows.data

import drabenor.windows.model.PalTextEntity

data class DesktopStoredDraft(
    val text: String,
    val entities: List<PalTextEntity> = emptyList(),
)
