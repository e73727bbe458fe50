/*
 * Turns start-at-login on or off for the current Windows user through one value under the per-user
 * Run key; enabling first locates the executable with currentExecutableOrNull.
 */
package drabenor.windows.data

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File

object WindowsStartupManager {
    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val VALUE_NAME = "DrabeNor"

    /**
     * Registry errors read as disabled; the stored path is not checked.
     */
    fun isEnabled(): Boolean = runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)
    }.getOrDefault(false)

    /**
     * Any failure, including an unresolved executable, returns a failed Result instead of
     * throwing.
     */
    fun setEnabled(enabled: Boolean): Result<Unit> = runCatching {
        if (enabled) {
            val executable = currentExecutableOrNull()
                ?: error("Не удалось определить DrabeNor.exe")
            require(executable.isFile) { "Не удалось определить установленный DrabeNor.exe" }
            // Quotes keep a path containing spaces as one command.
            val command = "\"${executable.absolutePath}\""
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME, command)
        } else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)) {
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)
        }
        Unit
    }

    internal fun currentExecutableOrNull(): File? {
        // An unknown command gives an empty path, which never matches, so the jpackage property is
        // tried.
        val processPath = ProcessHandle.current().info().command().orElse("")
        val processFile = File(processPath)
        if (processFile.name.equals("DrabeNor.exe", ignoreCase = true)) return processFile
        val jpackageApp = System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }?.let(::File)
        if (jpackageApp?.name.equals("DrabeNor.exe", ignoreCase = true)) return requireNotNull(jpackageApp)
        // Fall back to DrabeNor.exe two directories above the running executable
        return processFile.parentFile?.parentFile?.resolve("DrabeNor.exe")
    }
}
