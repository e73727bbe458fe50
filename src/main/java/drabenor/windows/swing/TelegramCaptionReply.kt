/*
 * Turns the Telegram helper's reply, fed line by line to accept, into one result: an optional
 * "opened" line, then one result word checked against whether opening happened. result stays null
 * until that word arrives.
 */
package drabenor.windows.swing

/** Разбирает построчный ответ помощника Telegram. */
internal class TelegramCaptionReply {
    private var opened = false

    var result: TelegramMediaResult? = null
        private set

    fun accept(line: String) {
        // Any line after the result is set throws IllegalStateException.
        check(result == null)
        if (line == "opened") {
            check(!opened)
            opened = true
            return
        }
        // Only "failed" is valid both before and after opening; an unknown word throws.
        result = when (line) {
            "busy" -> TelegramMediaResult.PREVIEW_BUSY.also { check(!opened) }
            "occupied" -> TelegramMediaResult.CAPTION_OCCUPIED.also { check(opened) }
            "incomplete" -> TelegramMediaResult.CAPTION_INCOMPLETE.also { check(opened) }
            "caption" -> TelegramMediaResult.CAPTION_READY.also { check(opened) }
            "cancelled" -> TelegramMediaResult.CANCELLED.also { check(opened) }
            "expired" -> TelegramMediaResult.FILES_OPENED.also { check(opened) }
            "failed" -> if (opened) {
                TelegramMediaResult.FILES_OPENED
            } else {
                TelegramMediaResult.NOT_OPENED
            }
            "unavailable" -> TelegramMediaResult.FILES_OPENED.also { check(opened) }
            else -> error("Некорректный ответ помощника Telegram")
        }
    }
}
