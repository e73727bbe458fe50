/*
 * Holds a dating goal's stored key, displayed title and icon resource name.
 */
package drabenor.windows.model

data class PalParaGoal(val key: String, val title: String, val iconResource: String)
