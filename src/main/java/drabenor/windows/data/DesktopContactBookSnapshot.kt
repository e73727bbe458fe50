/*
 * Holds one account's contact book together with its revision number and whether the book has been
 * stored before.
 */
package drabenor.windows.data

import drabenor.windows.model.WindowsImportedContact

data class DesktopContactBookSnapshot(
    val contacts: List<WindowsImportedContact> = emptyList(),
    val revision: Long = 0L,
    val initialized: Boolean = false,
)
