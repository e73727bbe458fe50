/*
 * Outcome of an update check: a newer release, the current version name, or an error message.
 */
package drabenor.windows.data

sealed interface WindowsUpdateCheckResult {
    data class Available(val info: WindowsUpdateInfo) : WindowsUpdateCheckResult
    data class Current(val versionName: String) : WindowsUpdateCheckResult
    data class Error(val message: String) : WindowsUpdateCheckResult
}
