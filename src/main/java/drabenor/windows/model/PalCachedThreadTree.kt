/*
 * Holds the message ids of a cached thread tree and the ids of its roots.
 */
package drabenor.windows.model

data class PalCachedThreadTree(val messageIds: Set<String>, val roots: Set<String>)
