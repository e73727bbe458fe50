/*
 * Describes one Windows release: its version, MSI download URL, SHA-256 digest and size.
 */
package drabenor.windows.data

data class WindowsUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val msiUrl: String,
    val sha256: String,
    val size: Long,
    val mandatory: Boolean = false,
    val publishedAt: String = "",
    val releaseNotes: String = "",
)
