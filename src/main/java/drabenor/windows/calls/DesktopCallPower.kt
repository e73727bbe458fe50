package drabenor.windows.calls

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/** Reads Windows power state through kernel32. */
object DesktopCallPower {
    private interface PowerApi : StdCallLibrary {
        fun GetSystemPowerStatus(status: Pointer): Boolean
    }

    private val api: PowerApi by lazy {
        Native.load("kernel32", PowerApi::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }

    /** True/false when Windows reports it; null means the platform has no available signal. */
    fun batterySaver(): Boolean? {
        if (!System.getProperty("os.name").startsWith("Windows")) return null
        // Twelve bytes hold SYSTEM_POWER_STATUS; the block is freed after the read.
        return Memory(12).use { status ->
            if (!api.GetSystemPowerStatus(status)) return null
            // Byte 3 is SystemStatusFlag: 1 means battery saver on, 0 off, anything else null.
            when (status.getByte(3).toInt() and 0xff) {
                0 -> false
                1 -> true
                else -> null
            }
        }
    }
}
