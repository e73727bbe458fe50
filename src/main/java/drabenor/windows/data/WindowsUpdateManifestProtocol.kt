/*
 * Checks installer download replies and builds the signed manifest bytes, keeping no state.
 * responseMode decides how a status code relates to the partial file and hands 206 headers to
 * parseContentRange; every failure is an IOException carrying the message shown to the user.
 * canonicalPayload must stay byte-for-byte stable, because any change to field order, quoting or
 * spacing alters the bytes every signature was made over.
 */
package drabenor.windows.data

import java.io.IOException

import org.json.JSONObject

/** Wire rules shared by the update manifest and the installer download. */
object WindowsUpdateManifestProtocol {
    /**
     * Matched with matchEntire, so any text around the range fails; the total is either digits or
     * a literal asterisk.
     */
    private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")

    /**
     * 200 restarts from byte zero. 206 appends only when Content-Range continues exactly at the
     * partial's length and ends at the last byte of the installer. 416 means the range starts at
     * the end, which is fine only when the partial is already complete. Anything else throws.
     */
    fun responseMode(
        code: Int,
        resumeFrom: Long,
        size: Long,
        partialLength: Long,
        contentRange: String?,
    ): WindowsUpdateResponseMode = when (code) {
        200 -> WindowsUpdateResponseMode.Restart
        206 -> {
            val range = contentRange?.let(::parseContentRange)
                ?: throw IOException("Сервер не указал диапазон обновления")
            if (range.start != resumeFrom || range.endInclusive != size - 1 || (range.total != null && range.total != size)) {
                throw IOException("Сервер вернул неверный диапазон обновления")
            }
            WindowsUpdateResponseMode.Append
        }
        // resumeFrom above zero is the sign that a range was asked for; a 416 with a short
        // partial, or with nothing resumed, is an error.
        416 -> if (resumeFrom > 0L && partialLength == size) WindowsUpdateResponseMode.AlreadyComplete
        else throw IOException("Сервер отклонил продолжение загрузки обновления")
        else -> throw IOException("Сервер обновлений ответил кодом $code")
    }

    /** "bytes 0-99/100" gives 0..99 of 100; a "*" total stays null; any other form gives null. */
    fun parseContentRange(value: String): WindowsUpdateContentRange? {
        val match = CONTENT_RANGE.matchEntire(value.trim()) ?: return null
        val start = match.groupValues[1].toLongOrNull() ?: return null
        val end = match.groupValues[2].toLongOrNull() ?: return null
        // A total too long for a Long leaves the whole function with null through the inline
        // lambda's return, rather than becoming an unknown total.
        val total = match.groupValues[3].takeIf { it != "*" }?.let { it.toLongOrNull() ?: return null }
        // Rejects reversed ranges and ends at or past a known total, such as "bytes 0-100/100".
        if (end < start || (total != null && end >= total)) return null
        return WindowsUpdateContentRange(start, end, total)
    }

    /**
     * The bytes the manifest key signs: the normalized fields as one JSON object in this fixed key
     * order, UTF-8, no whitespace.
     */
    fun canonicalPayload(info: WindowsUpdateInfo): ByteArray = buildString {
        append('{')
        append("\"schema\":").append(JSONObject.quote("drabenor.windows.update.v1"))
        append(",\"versionCode\":").append(info.versionCode)
        append(",\"versionName\":").append(JSONObject.quote(info.versionName))
        append(",\"msiUrl\":").append(JSONObject.quote(info.msiUrl))
        append(",\"sha256\":").append(JSONObject.quote(info.sha256))
        append(",\"size\":").append(info.size)
        append(",\"mandatory\":").append(info.mandatory)
        append(",\"publishedAt\":").append(JSONObject.quote(info.publishedAt))
        append(",\"releaseNotes\":").append(JSONObject.quote(info.releaseNotes))
        append('}')
    }.toByteArray(Charsets.UTF_8)
}
