/*
 * Bundles a message to share with its optional post copy, optional share origin and files.
 */
package drabenor.windows.state

import java.io.File
import drabenor.windows.model.PalExternalPost
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageShareOrigin

internal data class PreparedShareMessage(
    val source: PalMessage,
    val copy: PalExternalPost?,
    val origin: PalMessageShareOrigin?,
    val files: List<File>
)
