/*
 * Suspends until the finding delivery closes; a null receiver returns at once.
 */
package drabenor.windows.state

import drabenor.windows.calls.DesktopCallFindingDelivery

internal suspend fun DesktopCallFindingDelivery?.await() { this?.awaitClosed() }
