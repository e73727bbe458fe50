/*
 * Suspends until the warning delivery closes; a null receiver returns at once.
 */
package drabenor.windows.state

import drabenor.windows.calls.DesktopCallWarningDelivery

internal suspend fun DesktopCallWarningDelivery?.await() { this?.awaitClosed() }
