/*
 * Holds the state of the message being composed, and problem maps an attachment action name to the
 * message of the first rule it breaks, or null when the action may go ahead.
 */
package drabenor.windows.swing

data class AttachmentContext(
    val count: Int = 0,
    val text: String = "",
    val editing: Boolean = false,
    val supplement: Boolean = false,
    val thread: Boolean = false,
    val proposal: Boolean = false,
    val videoNote: Boolean = false,
    val canPost: Boolean = true,
    val scheduledAt: String? = null,
) {
    // Reason why the attachment action can't be used in this context, or null if it is allowed
    fun problem(action: String): String? = when {
        // Branches are tested top to bottom and the first match wins, so a dialog that forbids
        // posting rejects every action, even names no branch lists.
        !canPost -> "Отправка в этом диалоге недоступна"
        action == "Отложенный" && editing -> "Время уже опубликованного сообщения изменить нельзя"
        action == "Отложенный" && supplement -> "Дополнение публикуется сразу"
        action == "Отложенный" && thread -> "Комментарии публикуются сразу, без отложенной отправки"
        action == "Опрос" && editing -> "Опрос нельзя добавить к уже опубликованному сообщению"
        action == "Опрос" && supplement -> "Опрос нельзя отправить как дополнение"
        action == "Опрос" && proposal && (text.isNotBlank() || count > 0) -> "Опрос предлагается отдельно. Сначала отправьте или очистите текст и вложения"
        action == "Голосовое" && editing -> "При правке выберите готовый аудиофайл"
        action == "ПалКруг" && editing -> "ПалКруг нельзя добавить при правке опубликованного сообщения"
        // ПалКруг is also in fileActions, so with count 0 it still reaches the videoNote and
        // caption checks below.
        action == "ПалКруг" && count > 0 -> "ПалКруг отправляется отдельно, без других вложений"
        action in fileActions && videoNote -> "ПалКруг отправляется отдельно, без других вложений"
        // At count 19 the check passes and a twentieth file can be added; at count 20 it is
        // rejected.
        action in fileActions && count >= 20 -> "В одном сообщении можно отправить не более 20 файлов"
        action in fileActions && text.length > 2000 -> "Сократите подпись до 2000 символов"
        else -> null
    }

    private companion object {
        val fileActions = setOf("Галерея", "Файл", "Камера", "Контакт", "Геопозиция", "ПалКруг")
    }
}
