package drabenor.windows.data

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.Win32Exception
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class DpapiStandInTest {
    @Test
    fun `protected data reads back and a changed blob is refused`() {
        val plain = """{"token":"t-1"}""".toByteArray()
        val sealed = Crypt32Util.cryptProtectData(plain)
        assertFalse(sealed.asList().windowed(plain.size).any { it == plain.asList() })
        assertContentEquals(plain, Crypt32Util.cryptUnprotectData(sealed))

        sealed[sealed.size / 2] = (sealed[sealed.size / 2] + 1).toByte()
        val refused = assertFailsWith<Win32Exception> { Crypt32Util.cryptUnprotectData(sealed) }
        assertEquals(13, refused.errorCode) // ERROR_INVALID_DATA
    }
}
