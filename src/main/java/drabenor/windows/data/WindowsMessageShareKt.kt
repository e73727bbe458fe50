/*
 * Builds the JSON payload sent to the share helper and maps the helper's reply lines back to share
 * events.
 */
@file:JvmName("WindowsMessageShareKt")

package drabenor.windows.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

fun windowsSharePayload(owner: Long, step: ExternalMessageStep): ByteArray {
    // There must be a nonzero owner handle and either text or at least one file. At most 100 files
    // are allowed, each an existing regular file.
    require(owner != 0L && (step.text.isNotEmpty() || step.files.isNotEmpty()))
    require(step.files.size <= 100 && step.files.all(File::isFile))
    val payload = JSONObject()
        .put("owner", owner.toULong().toString())
        .put("text", step.text)
        .put("html", step.html)
        .put("files", JSONArray(step.files.map(File::getAbsolutePath)))
        .toString()
        .toByteArray()
    require(payload.size <= 1_048_576) { "Сообщение слишком велико для передачи в другое приложение" }
    return payload
}

/**
 * Any other line gives null, which open treats as a malformed reply.
 */
fun windowsShareEvent(line: String): WindowsShareEvent? = when (line) {
    "opened" -> WindowsShareEvent.OPENED
    "chosen" -> WindowsShareEvent.CHOSEN
    "completed" -> WindowsShareEvent.COMPLETED
    "cancelled" -> WindowsShareEvent.CANCELLED
    "expired" -> WindowsShareEvent.EXPIRED
    "failed" -> WindowsShareEvent.FAILED
    else -> null
}
