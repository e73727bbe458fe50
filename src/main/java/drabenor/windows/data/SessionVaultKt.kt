/*
 * Caps how many accounts SessionVault saves and reads back.
 */
package drabenor.windows.data

internal const val MAX_DESKTOP_SAVED_ACCOUNTS = 2
