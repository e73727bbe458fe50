/*
 * Describes a typed text span by offset and length, with optional value.
 */
package drabenor.windows.model

data class PalTextEntity(val type: String, val offset: Int, val length: Int, val value: String? = null)
