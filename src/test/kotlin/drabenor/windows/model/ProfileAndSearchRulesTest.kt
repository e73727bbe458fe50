/*
 * Checks the normalisers for profile links, e-mail, blog names and phone numbers, and the rank
 * palSearchMatchRank gives a match, as pairs of input and expected output or refusal.
 */
package drabenor.windows.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ProfileAndSearchRulesTest {
    @Test
    fun `profile links are normalised or refused with the user-facing message`() {
        assertEquals("https://example.com/a?b=1", normalizeProfileWebsite(" Example.COM/a?b=1 "))
        // A non-ASCII host becomes its ASCII IDN form, and an explicit http and port are kept.
        assertEquals("http://xn--d1acpjx3f.xn--p1ai:8080", normalizeProfileWebsite("http://яндекс.рф:8080"))
        // Other schemes, user info, a bare localhost and port 0 are all refused with the same
        // message.
        for (bad in listOf("ftp://example.com", "https://user@example.com", "localhost", "https://example.com:0")) {
            val error = assertFailsWith<IllegalArgumentException>(bad) { normalizeProfileWebsite(bad) }
            assertEquals("Укажите адрес сайта http:// или https://", error.message)
        }
        assertEquals("https://shop.example/store/15", normalizeProfileStore("www.shop.example/store/15/"))
        // A store number with a leading zero is refused.
        assertFailsWith<IllegalArgumentException> { normalizeProfileStore("shop.example/store/015") }
        // The domain is lower-cased, while the local part keeps its case.
        assertEquals("Ann.Lee@mail.example", normalizeProfileEmail("Ann.Lee@MAIL.Example"))
        assertFailsWith<IllegalArgumentException> { normalizeProfileEmail("ann..lee@mail.example") }
        // The @ is removed and the name is lower-cased; "ab" is refused.
        assertEquals("my_blog", normalizeProfileBlog("@My_Blog"))
        assertFailsWith<IllegalArgumentException> { normalizeProfileBlog("ab") }
    }

    @Test
    fun `phone numbers are read as Russian unless international`() {
        // A leading 8 and a bare ten-digit number both become +7.
        assertEquals("+79123456789", normalizePhone("8 912 345-67-89"))
        assertEquals("+79123456789", normalizePhone("912 345 67 89"))
        // The 00 prefix is read as +.
        assertEquals("+4930123456", normalizePhone("0049 30 123456"))
        // After an explicit + the digits stay as given, so +8 does not turn into +7.
        assertEquals("+89123456789", normalizePhone("+8 912 345 67 89"))
        assertNull(normalizePhone("12345"))
    }

    @Test
    fun `search ranks handles before titles before details`() {
        // Ё is matched as Е, and case is ignored.
        val input = parsePalSearchInput("Ёлка")
        // Lower rank means a better match: 0 for the handle without @, 1 for an exact title, 3 for
        // a title that starts with the query, 7 for details.
        assertEquals(0, palSearchMatchRank(input, handle = "@елка"))
        assertEquals(1, palSearchMatchRank(input, handle = "x", title = "ЕЛКА"))
        assertEquals(3, palSearchMatchRank(input, handle = "x", title = "Елка и шары"))
        assertEquals(7, palSearchMatchRank(input, title = "шары", details = listOf("зимняя елка")))
        // Words can match across title and details in any order and still rank 7.
        assertEquals(7, palSearchMatchRank(parsePalSearchInput("ann smith"), title = "Smith", details = listOf("Ann")))
        // A handle-only query never matches titles, and a one-letter query matches nothing.
        assertNull(palSearchMatchRank(parsePalSearchInput("@елка"), handle = "ivan", title = "Елка"))
        assertNull(palSearchMatchRank(parsePalSearchInput("е"), handle = "е"))
    }
}
