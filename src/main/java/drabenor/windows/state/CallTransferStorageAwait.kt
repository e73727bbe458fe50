/*
 * Suspends until the transfer storage closes; a null receiver returns at once.
 */
package drabenor.windows.state

import drabenor.windows.calls.DesktopCallTransferStorage

internal suspend fun DesktopCallTransferStorage?.await() { this?.awaitClosed() }
