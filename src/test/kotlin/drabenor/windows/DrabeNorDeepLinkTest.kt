/*
 * Checks the deep-link parser on accepted web and app links and on refused ones, and checks how
 * the first usable link is chosen from command-line arguments.
 */
package drabenor.windows

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DrabeNorDeepLinkTest {
    @Test
    fun `web and app links open their destinations`() {
        assertEquals(DrabeNorDeepLink.Conversation("abc-1"), parseDrabeNorDeepLink("https://drabenor.ru/c/abc-1"))
        assertEquals(DrabeNorDeepLink.Conversation("abc-1"), parseDrabeNorDeepLink("drabenor://c/abc-1"))
        assertEquals(DrabeNorDeepLink.PublicHandle("anna_k"), parseDrabeNorDeepLink("https://drabenor.ru/u/@anna_k"))
        // The host is matched without regard to case.
        assertEquals(DrabeNorDeepLink.Store(42), parseDrabeNorDeepLink("https://DRABENOR.ru/store/42"))
        // Segments after the live id are ignored, whereas an extra segment after a conversation id
        // makes the link invalid.
        assertEquals(
            DrabeNorDeepLink.Live("123e4567-e89b-12d3-a456-426614174000"),
            parseDrabeNorDeepLink("drabenor://efir/123e4567-e89b-12d3-a456-426614174000/extra"),
        )
        assertEquals(DrabeNorDeepLink.PaymentReturn(7), parseDrabeNorDeepLink("https://drabenor.ru/payments/return?orderId=7"))
        assertEquals(DrabeNorDeepLink.TariffReturn, parseDrabeNorDeepLink("drabenor://tariffs/return"))
    }

    @Test
    fun `foreign, malformed and unsafe links are refused`() {
        assertNull(parseDrabeNorDeepLink("https://evil.example/c/abc"))
        // A user-info part, a fragment, an encoded slash, a zero store id or a negative order id
        // each make the whole link null.
        assertNull(parseDrabeNorDeepLink("https://user@drabenor.ru/c/abc"))
        assertNull(parseDrabeNorDeepLink("https://drabenor.ru/c/abc#frag"))
        assertNull(parseDrabeNorDeepLink("https://drabenor.ru/c/a%2Fb"))
        assertNull(parseDrabeNorDeepLink("https://drabenor.ru/store/0"))
        assertNull(parseDrabeNorDeepLink("https://drabenor.ru/c/abc/extra"))
        assertNull(parseDrabeNorDeepLink("https://drabenor.ru/payments/return?orderId=-3"))
        assertNull(parseDrabeNorDeepLink(" "))
    }

    @Test
    fun `the first argument that is a link is taken from the command line`() {
        // Flags and links to another host are skipped, and of the two usable links only the first
        // is returned.
        assertEquals(
            "drabenor://c/x1",
            firstDrabeNorLinkArgument(arrayOf("--minimized", "https://evil.example/c/1", "drabenor://c/x1", "drabenor://c/x2")),
        )
        assertNull(firstDrabeNorLinkArgument(arrayOf("--minimized")))
    }
}
