/*
 * Plays the Windows system notification sound through winmm and asks shell32 whether the user
 * currently accepts notifications, and does nothing on other systems. play records whether any
 * sound started, so that close knows to stop it.
 */
package drabenor.windows.swing

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

private const val SND_ASYNC = 0x0001
private const val SND_NODEFAULT = 0x0002
private const val SND_NOSTOP = 0x0010
private const val SND_ALIAS = 0x00010000
private const val SND_SYSTEM = 0x00200000

class WindowsMessageSignal : DesktopNotificationSignal {
    /**
     * Loaded on first use, so non-Windows systems never load the native libraries.
     */
    private val shell: Shell by lazy { Native.load("shell32", Shell::class.java) }
    private val audio: Audio by lazy { Native.load("winmm", Audio::class.java) }
    private var playing = false

    override fun acceptsNotifications(): Boolean {
        if (!Platform.isWindows()) return false
        val state = IntByReference()
        // True only when the call returns zero and reports state 5.
        return shell.SHQueryUserNotificationState(state) == 0 && state.value == 5
    }

    override fun play(): Boolean {
        if (!Platform.isWindows()) return false
        return audio.PlaySoundW(
            WString("SystemNotification"),
            null,
            SND_SYSTEM or SND_ALIAS or SND_NOSTOP or SND_NODEFAULT or SND_ASYNC,
        ).also { playing = playing || it }
    }

    override fun close() {
        // A null sound with no flags stops any sound this process is playing.
        if (playing) runCatching { audio.PlaySoundW(null, null, 0) }
        playing = false
    }

    interface Shell : StdCallLibrary { fun SHQueryUserNotificationState(state: IntByReference): Int }
    interface Audio : StdCallLibrary { fun PlaySoundW(sound: WString?, module: Pointer?, flags: Int): Boolean }
}
