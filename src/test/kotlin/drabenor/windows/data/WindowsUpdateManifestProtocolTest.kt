/*
 * Checks how WindowsUpdateManifestProtocol.responseMode decides whether to restart, append to or
 * keep a partial download, based on the HTTP status and the Content-Range header.
 */
package drabenor.windows.data

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class WindowsUpdateManifestProtocolTest {
    @Test
    fun `a resumed download appends only a range that continues the partial to the end`() {
        val size = 100L
        assertEquals(WindowsUpdateResponseMode.Restart, WindowsUpdateManifestProtocol.responseMode(200, 40, size, 40, null))
        // 206 with a range from 40 to the last byte, 99, of 100 continues the partial exactly, so
        // the download appends.
        assertEquals(WindowsUpdateResponseMode.Append, WindowsUpdateManifestProtocol.responseMode(206, 40, size, 40, "bytes 40-99/100"))
        assertEquals(WindowsUpdateResponseMode.AlreadyComplete, WindowsUpdateManifestProtocol.responseMode(416, 100, size, 100, null))
        // Each refused range breaks one condition: it starts at 0 instead of 40, ends at 98
        // instead of 99, or gives a total of 120 instead of 100. A 206 with no range is refused
        // too.
        for (range in listOf("bytes 0-99/100", "bytes 40-98/100", "bytes 40-99/120", null)) {
            assertFailsWith<IOException>(range) { WindowsUpdateManifestProtocol.responseMode(206, 40, size, 40, range) }
        }
        // 416 counts as complete only when the partial already holds all 100 bytes.
        assertFailsWith<IOException> { WindowsUpdateManifestProtocol.responseMode(416, 40, size, 40, null) }
        assertFailsWith<IOException> { WindowsUpdateManifestProtocol.responseMode(500, 0, size, 0, null) }
    }
}
