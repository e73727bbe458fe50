/*
 * The contact book as it was read or changed, together with the failure of its sync when that sync
 * failed.
 */
package drabenor.windows.state

import drabenor.windows.data.DesktopContactBookSnapshot

data class DesktopContactBookResult(
    val book: DesktopContactBookSnapshot,
    val syncFailure: Throwable? = null,
)
