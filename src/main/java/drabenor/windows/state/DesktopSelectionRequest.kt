/*
 * Immutable value that pairs a numeric id with a root destination and a string key.
 */
package drabenor.windows.state

import drabenor.windows.model.RootDestination

data class DesktopSelectionRequest(
    val id: Long,
    val destination: RootDestination,
    val key: String,
)
