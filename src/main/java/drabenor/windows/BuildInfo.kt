/*
 * Compile-time version name and numeric version code constants for the desktop application.
 */
package drabenor.windows

object BuildInfo {
    const val VERSION_NAME = "0.3.128"
    const val VERSION_CODE = 133
}
