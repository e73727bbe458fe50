/*
 * Validates attachment picks, poll drafts and send times: file problems come back as an
 * AttachmentSelection keeping the previous list, poll errors throw IllegalArgumentException via
 * require, and the time check returns a Boolean.
 */
package drabenor.windows.swing

import java.io.File
import java.time.Instant
import drabenor.windows.model.PalPollDraft

/** Объединяет файлы без повторов, проверяет их и обрезает список до maximum. */
internal fun selectAttachmentFiles(
    existing: List<File>,
    candidates: List<File>,
    maximum: Int = 20
): AttachmentSelection {
    // Paths compare case-insensitively after normalizing; the first copy wins, keeping existing
    // files first.
    val unique = (existing + candidates).distinctBy { it.absoluteFile.normalize().path.lowercase() }
    // One bad file rejects the whole batch.
    if (unique.any { !it.isFile || !it.canRead() || it.length() == 0L })
        return AttachmentSelection(existing, "Выбранный файл пуст или больше недоступен")
    if (unique.any { it.length() > 512L * 1024 * 1024 })
        return AttachmentSelection(existing, "Файл превышает допустимый размер 512 МБ")
    // Example: 15 existing plus 10 new keeps the first 20 with a message.
    return AttachmentSelection(unique.take(maximum.coerceAtLeast(0)),
        if (unique.size > maximum) "В одном сообщении можно отправить не более 20 файлов" else null)
}

/** Строит проверенный опрос. */
internal fun pollDraft(question: String, options: List<String>,
                       publicVoters: Boolean, russianOnly: Boolean): PalPollDraft {
    val title = question.trim()
    // Blank options are dropped before the 2..20 count check.
    val values = options.map { it.trim() }.filter { it.isNotBlank() }
    require(title.isNotBlank() && title.length <= 300) { "Введите вопрос, не более 300 символов" }
    require(values.size in 2..20) { "Добавьте от 2 до 20 вариантов ответа" }
    require(values.all { it.length <= 160 }) { "Вариант должен быть не больше 160 символов" }
    require(values.distinctBy { it.lowercase() }.size == values.size) { "Варианты не должны повторяться" }
    return PalPollDraft(title, values, publicVoters, if (russianOnly) "ru" else "all")
}

/**
 * Strictly later than now plus 20 seconds; exactly 20 seconds ahead fails.
 */
internal fun validSchedule(value: Instant, now: Instant = Instant.now()): Boolean =
    value.isAfter(now.plusSeconds(20))
