/*
 * Turns a message marked as call history into display text for a call entry. Each value is read
 * from the message's entities by type, and the first match wins. The function returns null unless
 * the system_event entity is "call_history". The call kind and status choose the Russian title,
 * detail and preview texts, and a duration is shown only for completed calls that lasted more than
 * zero seconds.
 */
package drabenor.windows.model

import java.time.Instant
import java.util.Locale

internal data class CallHistoryPresentation(
    val title: String,
    val duration: String?,
    val detail: String,
    val startedAt: String,
    val video: Boolean,
    val missedIncoming: Boolean,
    val preview: String
)

internal fun callHistoryPresentation(message: PalMessage): CallHistoryPresentation? {
    if (message.callHistoryPresentationValue("system_event") != "call_history") return null
    val kind = message.callHistoryPresentationValue("call_kind")
    val status = message.callHistoryPresentationValue("call_status")
    /**
     * Seconds that are missing, non-numeric or negative all become 0, which later gives no
     * duration label.
     */
    val duration = message.callHistoryPresentationValue("call_duration_seconds")
        ?.toIntOrNull()
        ?.coerceAtLeast(0)
        ?: 0
    val title = when (kind) {
        "video" -> "Видеозвонок"
        "group_video" -> "Групповой звонок"
        else -> "Звонок"
    }
    val direction = if (message.mine) "Исходящий" else "Входящий"
    /**
     * Only missed incoming calls count as missed, so an outgoing missed call shows "Без ответа" in
     * the detail instead.
     */
    val missed = status == "missed" && !message.mine
    val outcome = when (status) {
        "completed" -> null
        "missed" -> if (message.mine) "Без ответа" else "Пропущен"
        "busy" -> "Абонент занят"
        "declined" -> "Вызов отклонён"
        "cancelled" -> "Отменён"
        else -> "Не состоялся"
    }
    val summary = when (kind) {
        "group_video" -> if (missed) "Пропущенный групповой видеозвонок" else "Групповой видеозвонок"
        "video" -> if (missed) "Пропущенный видеозвонок" else "$direction видеозвонок"
        else -> if (missed) "Пропущенный аудиозвонок" else "$direction аудиозвонок"
    }
    /**
     * The raw string is kept when it parses as an ISO-8601 instant; otherwise the message's
     * createdAt is used.
     */
    val startedAt = message.callHistoryPresentationValue("call_started_at")
        ?.takeIf { runCatching { Instant.parse(it) }.isSuccess }
        ?: message.createdAt
    val durationLabel = duration.takeIf { status == "completed" && it > 0 }?.formatCallDuration()

    return CallHistoryPresentation(
        title = title,
        duration = durationLabel,
        detail = listOfNotNull(direction, outcome).joinToString(" · "),
        startedAt = startedAt,
        video = kind in setOf("video", "group_video"),
        missedIncoming = missed,
        preview = summary,
    )
}

/**
 * Hours appear only from 3600 seconds up: 3725 gives 01:02:05, and 125 gives 02:05.
 */
private fun Int.formatCallDuration(): String =
    if (this >= 3600) {
        "%02d:%02d:%02d".format(Locale.ROOT, this / 3600, this % 3600 / 60, this % 60)
    } else {
        "%02d:%02d".format(Locale.ROOT, this / 60, this % 60)
    }

private fun PalMessage.callHistoryPresentationValue(type: String): String? =
    entities.firstOrNull { it.type == type }?.value
