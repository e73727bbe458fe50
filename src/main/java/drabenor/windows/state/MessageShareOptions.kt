/*
 * Share choices fixed by prepare: whether the origin is dropped, plus the comment text and its
 * entities.
 */
package drabenor.windows.state

import drabenor.windows.model.PalTextEntity

data class MessageShareOptions(
    val hideSource: Boolean = false,
    val comment: String = "",
    val commentEntities: List<PalTextEntity> = emptyList(),
)
