/*
 * Pairs an optional message key with a flag saying whether to show it.
 */
package drabenor.windows.swing

data class TransientMessageState(val key: String?, val shouldShow: Boolean)
