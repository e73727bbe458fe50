/*
 * Registers the palcont URL scheme for the current user under HKCU Software\Classes. It writes the
 * scheme key, an icon entry and an open command that launches DrabeNor.exe. Existing values are
 * overwritten, so repeat calls leave the same state.
 */
package drabenor.windows.data

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

internal object WindowsProtocolRegistrar {
    private const val ROOT = "Software\\Classes\\palcont"

    /**
     * Gives false without touching the registry unless running as DrabeNor.exe; registry errors
     * become a failure result.
     */
    fun ensureRegistered(): Result<Boolean> = runCatching {
        val executable = WindowsStartupManager.currentExecutableOrNull()
            ?.takeIf { it.isFile && it.name.equals("DrabeNor.exe", ignoreCase = true) }
            ?: return@runCatching false
        // Windows replaces %1 with the URL. Quoting both the path and the argument keeps spaces
        // intact.
        val command = "\"${executable.absolutePath}\" \"%1\""
        Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, ROOT)
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, ROOT, "", "URL:DrabeNor Link")
        // An empty URL Protocol value is what marks the key as a URL scheme handler.
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, ROOT, "URL Protocol", "")
        Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "$ROOT\\DefaultIcon")
        Advapi32Util.registrySetStringValue(
            WinReg.HKEY_CURRENT_USER,
            "$ROOT\\DefaultIcon",
            "",
            "\"${executable.absolutePath}\",0",
        )
        Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "$ROOT\\shell\\open\\command")
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "$ROOT\\shell\\open\\command", "", command)
        true
    }
}
