/*
 * Search match giving a message id and its sequence position.
 */
package drabenor.windows.model

data class PalMessageSearchHit(val id: String, val sequence: Long)
