/*
 * Three load levels that selectMode escalates through as pressure rises.
 */
package drabenor.windows.calls

internal enum class DrabeNorCallSafetyLoadMode { NORMAL, CONSTRAINED, PROTECT_MEDIA }
