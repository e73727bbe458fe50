/*
 * Turns phone-verification server replies into poll results and user-facing Russian text.
 * parsePhoneVerificationStatus reads a status JSON and returns either a VERIFIED result with a
 * checked token and deadline or a PENDING, EXPIRED, CLOSED or FAILED phase. Exceptions raised
 * while polling go through phoneVerificationStatusFailureResult, which gives a terminal result or
 * null for failures it does not treat as final. Deadlines are ISO-8601 strings with an offset.
 * parseVerificationDeadline checks them, and phoneVerificationRetrySeconds and
 * phoneVerificationRetryLabel turn them into a countdown.
 */
package drabenor.windows.model

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONException
import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiException

/**
 * matches needs the whole string to fit, so only 4 to 8 ASCII digits pass; "123" and "12a4" fail.
 */
fun validMobileIdCode(code: String): Boolean =
    code.matches(Regex("[0-9]{4,8}"))

/**
 * A null step falls to the else branch, and so does PUSH, so both show the confirm-on-phone
 * prompt.
 */
fun mobileIdStepNotice(step: MobileIdStep?): String = when (step) {
    MobileIdStep.SMS -> "Введите код из SMS."
    MobileIdStep.WAITING -> "Проверяем код…"
    else -> "Подтвердите запрос на телефоне с указанной SIM-картой."
}

/** Expects `{ accepted: boolean }`. `accepted: false` with `invalid_code` returns false;
 *  any other shape throws. */
fun parseMobileIdCodeReply(response: JSONObject): Boolean {
    // A missing key or a non-boolean value such as the string "true" throws instead of being read
    // as false.
    val accepted = when (val value = response.opt("accepted")) {
        is Boolean -> value
        else -> throw IllegalArgumentException("Не удалось получить результат проверки кода")
    }
    if (accepted) return true
    // optString gives an empty string for a missing errorCode, so a rejection without that code
    // throws.
    if (response.optString("errorCode") != "invalid_code") {
        throw IllegalArgumentException("Не удалось проверить код")
    }
    return false
}

fun phoneRegistrationVerificationHint(methodKind: String?): String =
    if (methodKind == "provider") "Подтвердите номер в выбранном сервисе. После возврата в ПалКонт результат проверится автоматически."
    else "Следуйте подсказкам на экране, чтобы подтвердить номер телефона."

/**
 * Text without an explicit offset throws a parse exception; callers in this file catch it with
 * runCatching.
 */
fun parseVerificationDeadline(value: String): Instant =
    OffsetDateTime.parse(value).toInstant()

fun parsePhoneVerificationStatus(response: JSONObject): PhoneVerificationPollResult {
    // Comparing with true means a non-boolean "verified" value is not treated as verified and
    // falls through to status handling.
    if (response.opt("verified") == true) {
        val token = response.opt("verificationToken") as? String
        val expiresAt = response.opt("expiresAt") as? String
        // The token must be 32 to 256 characters of letters, digits, underscore or hyphen.
        if (token == null || !Regex("[A-Za-z0-9_-]{32,256}").matches(token)) throw IllegalArgumentException("Некорректное подтверждение номера")
        if (expiresAt == null || runCatching { parseVerificationDeadline(expiresAt) }.isFailure) {
            throw IllegalArgumentException("Некорректный срок подтверждения номера")
        }
        // expiresAt is kept as the original string; it was only parsed to check that it is valid.
        return PhoneVerificationPollResult(PhoneVerificationPhase.VERIFIED, PalVerificationConfirmation(token, expiresAt))
    }
    // A missing or unknown status maps to FAILED with provider_protocol_error and no retry
    // deadline.
    return when (response.optString("status")) {
        "pending", "provider_pending", "call_verified", "sent" -> {
            // An unknown or missing step becomes null.
            val step = when (response.optString("mobileIdStep")) {
                "sms" -> MobileIdStep.SMS
                "waiting" -> MobileIdStep.WAITING
                "push" -> MobileIdStep.PUSH
                else -> null
            }
            PhoneVerificationPollResult(
                phase = PhoneVerificationPhase.PENDING,
                retryAvailableAt = phoneVerificationRetryDeadline(response),
                mobileIdStep = step,
                mobileIdCodeError = response.optString("mobileIdCodeError") == "invalid_code"
            )
        }
        "expired" -> PhoneVerificationPollResult(
            phase = PhoneVerificationPhase.EXPIRED,
            retryAvailableAt = phoneVerificationRetryDeadline(response)
        )
        "consumed", "superseded" -> PhoneVerificationPollResult(
            phase = PhoneVerificationPhase.CLOSED,
            retryAvailableAt = phoneVerificationRetryDeadline(response)
        )
        "provider_failed" -> PhoneVerificationPollResult(
            phase = PhoneVerificationPhase.FAILED,
            errorCode = response.optString("errorCode"),
            retryAvailableAt = phoneVerificationRetryDeadline(response)
        )
        else -> PhoneVerificationPollResult(PhoneVerificationPhase.FAILED, errorCode = "provider_protocol_error")
    }
}

/**
 * Returns null when the field is missing, not a string or not parsable, so a bad retry deadline
 * never fails the whole parse.
 */
private fun phoneVerificationRetryDeadline(response: JSONObject): String? =
    (response.opt("retryAvailableAt") as? String)
        ?.takeIf { runCatching { parseVerificationDeadline(it) }.isSuccess }

fun isMobileIdProvider(method: String) = method == "mts_id" || method == "mobile_id"

/** Whole seconds left until [deadline], rounded up; 0 when missing, unparsable or past. */
fun phoneVerificationRetrySeconds(deadline: String?, nowMillis: Long): Long {
    // A null deadline becomes an empty string, which fails to parse and so yields 0.
    val end = runCatching { parseVerificationDeadline(deadline ?: "") }.getOrNull() ?: return 0L
    val remainingMillis = end.toEpochMilli() - nowMillis
    if (remainingMillis <= 0) return 0L
    // Rounds up by whole seconds: 1 ms left gives 1, 1000 ms gives 1, 1001 ms gives 2.
    return (remainingMillis + 999) / 1000
}

fun phoneVerificationRetryLabel(seconds: Long, compact: Boolean = false): String {
    if (seconds <= 0) return "Повторить"
    val label = if (compact) "Через" else "Повторить через"
    // 75 seconds gives "1:15" after the label. Minutes are not padded, so 600 seconds gives
    // "10:00".
    return "$label ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

fun phoneVerificationTerminalHttpResult(statusCode: Int): PhoneVerificationPollResult? = when (statusCode) {
    // These statuses end polling as CLOSED and 410 ends it as EXPIRED; any other code returns
    // null.
    409, 404, 403, 401 -> PhoneVerificationPollResult(PhoneVerificationPhase.CLOSED)
    410 -> PhoneVerificationPollResult(PhoneVerificationPhase.EXPIRED)
    else -> null
}

/**
 * IllegalArgumentException from the parsers here and JSON errors become FAILED with
 * invalid_server_response. API errors with non-terminal codes and all other exceptions return
 * null.
 */
fun phoneVerificationStatusFailureResult(failure: Exception): PhoneVerificationPollResult? = when (failure) {
    is DrabeNorApiException -> phoneVerificationTerminalHttpResult(failure.statusCode)
    is IllegalArgumentException, is JSONException -> PhoneVerificationPollResult(
        PhoneVerificationPhase.FAILED,
        errorCode = "invalid_server_response"
    )
    else -> null
}

fun phoneVerificationRetryNotice(failure: Exception): String = when {
    // 429 is checked first because the next branch matches every DrabeNorApiException.
    failure is DrabeNorApiException && failure.statusCode == 429 ->
        "Слишком много проверок подряд. Повторим автоматически через несколько секунд."
    failure is DrabeNorApiException ->
        "Сервер пока не вернул результат. Повторим проверку автоматически."
    else -> "Пока не удалось получить результат. Повторим проверку автоматически."
}

/**
 * FAILED and every other phase are described by errorCode; a null or unknown code gets the generic
 * message.
 */
fun phoneVerificationFailureMessage(result: PhoneVerificationPollResult): String = when (result.phase) {
    PhoneVerificationPhase.EXPIRED -> "Время подтверждения истекло. Начните заново."
    PhoneVerificationPhase.CLOSED -> "Этот запрос больше не действует. Начните новое подтверждение."
    else -> when (result.errorCode) {
        "phone_mismatch" -> "Номер в выбранном аккаунте не совпадает с указанным в ПалКонт. Используйте аккаунт с нужным номером или исправьте номер в форме."
        "identity_conflict" -> "Этот аккаунт уже связан с другим профилем ПалКонт. Войдите в него или воспользуйтесь восстановлением доступа."
        "access_denied" -> "Вы не разрешили передачу номера. Для подтверждения нужен доступ к номеру телефона."
        "provider_unavailable" -> "Сервис подтверждения временно недоступен. Попробуйте позже или выберите другой способ."
        "invalid_server_response" -> "Не удалось обработать ответ ПалКонт. Начните проверку заново. Если ошибка повторится, обновите приложение."
        "provider_protocol_error", "missing_code", "invalid_phone" ->
            "Сервис не передал подтверждение номера. Попробуйте ещё раз или выберите другой способ."
        else -> "Номер не подтверждён. Попробуйте ещё раз или выберите другой способ."
    }
}

/**
 * Zero or negative failures give 8 s, one failure gives 16 s, and two or more give 30 s.
 */
fun phoneVerificationPollDelayMillis(consecutiveFailures: Int): Long = when {
    consecutiveFailures <= 0 -> 8_000L
    consecutiveFailures == 1 -> 16_000L
    else -> 30_000L
}
