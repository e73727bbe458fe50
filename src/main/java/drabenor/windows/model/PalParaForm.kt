/*
 * Validates a dating-profile draft form and turns it into a normalized profile. It also converts a
 * stored ISO birth date back into the form's day.month.year text. validatePalParaDraft trims the
 * inputs, then checks lengths, allowed values, interests, age bounds and the birth date in a fixed
 * order, and returns the first failure as Invalid. Stricter requirements apply only when the draft
 * is enabled. PALPARA_GOALS supplies both the allowed goal keys and their canonical order. One
 * strict formatter is shared for parsing input and formatting output, so the two stay consistent.
 */
package drabenor.windows.model

import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.Locale

const val PALPARA_CONSENT_VERSION = "1.0-2026-08-07"

val PALPARA_GOALS = listOf(
    PalParaGoal("family", "Создание семьи", "palpara_goal_family.png"),
    PalParaGoal("serious", "Серьёзные отношения", "palpara_goal_serious.png"),
    PalParaGoal("cohabitation", "Совместное проживание", "palpara_goal_cohabitation.png"),
    PalParaGoal("travel", "Путешествия", "palpara_goal_travel.png"),
    PalParaGoal("entertainment", "Развлечения", "palpara_goal_entertainment.png"),
    PalParaGoal("communication", "Общение", "palpara_goal_communication.png"),
    PalParaGoal("active", "Активный отдых", "palpara_goal_active.png"),
    PalParaGoal("interests", "Общие интересы", "palpara_goal_interests.png")
)

/**
 * STRICT resolution rejects impossible dates such as 31.02 instead of adjusting them. The pattern
 * uses uuuu because strict yyyy would also demand an era field.
 */
private val palParaInputDate: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)

/**
 * Used only for membership checks on submitted goal keys.
 */
private val palParaAllowedGoals = PALPARA_GOALS.mapTo(LinkedHashSet()) { it.key }

private val palParaAllowedGenders = setOf("male", "female")

private val palParaAllowedLookingGenders = setOf("male", "female", "any")

/**
 * Passing today lets age checks run against a fixed date.
 */
fun validatePalParaDraft(draft: PalParaDraft, today: LocalDate = LocalDate.now()): PalParaValidation {
    val gender = draft.gender.trim().lowercase(Locale.ROOT)
    val birthDateInput = draft.birthDateInput.trim()
    val city = draft.city.trim()
    val about = draft.about.trim()
    val interestsInput = draft.interestsText.trim()
    val lookingForText = draft.lookingForText.trim()
    if (city.length > 80) {
        return PalParaValidation.Invalid("Город должен быть короче 80 символов")
    }
    if (about.length > 800) {
        return PalParaValidation.Invalid("Описание должно быть короче 800 символов")
    }
    if (interestsInput.length > 500) {
        return PalParaValidation.Invalid("Список увлечений должен быть короче 500 символов")
    }
    if (lookingForText.length > 500) {
        return PalParaValidation.Invalid("Текст предпочтений должен быть короче 500 символов")
    }
    // Unlike gender, this value is compared untrimmed and case-sensitively.
    if (draft.lookingForGender !in palParaAllowedLookingGenders) {
        return PalParaValidation.Invalid("Выберите, кого Вы ищете")
    }
    if (draft.goals.any { it !in palParaAllowedGoals }) {
        return PalParaValidation.Invalid("В анкете выбрана неизвестная цель знакомства")
    }
    // Empty segments are dropped, and duplicates are removed case-sensitively: " chess, Chess ,,
    // chess " becomes [chess, Chess].
    val interests = interestsInput.split(',').map { it.trim() }.filter { it.isNotBlank() }.distinct()
    // The limit counts interests after duplicates are removed.
    if (interests.size > 12) {
        return PalParaValidation.Invalid("Можно указать не более 12 увлечений")
    }
    if (interests.any { it.length > 40 }) {
        return PalParaValidation.Invalid("Каждое увлечение должно быть короче 40 символов")
    }

    // Returns the parsed age (blank input gives null) or an error message.
    fun parseAgeBoundary(value: String, label: String): Pair<Int?, String?> {
        // A blank bound means no limit and is not an error.
        if (value.isBlank()) return null to null
        val parsed = value.trim().toIntOrNull()
            ?: return null to label + " должен быть числом от 18 до 100"
        if (parsed !in 18..100) {
            return null to label + " должен быть от 18 до 100"
        }
        return parsed to null
    }

    val (minAge, minAgeError) = parseAgeBoundary(draft.lookingForMinAgeText, "Минимальный возраст")
    if (minAgeError != null) return PalParaValidation.Invalid(minAgeError)
    val (maxAge, maxAgeError) = parseAgeBoundary(draft.lookingForMaxAgeText, "Максимальный возраст")
    if (maxAgeError != null) return PalParaValidation.Invalid(maxAgeError)
    // For example, min 30 and max 25 is rejected. If either bound is blank, this comparison is
    // skipped.
    if (minAge != null && maxAge != null && minAge > maxAge) {
        return PalParaValidation.Invalid("Минимальный возраст не может быть больше максимального")
    }

    // A blank birth date is allowed at this stage. A parse failure exits the whole function from
    // inside the catch.
    val birthDate = if (birthDateInput.isBlank()) null else try {
        LocalDate.parse(birthDateInput, palParaInputDate)
    } catch (_: DateTimeParseException) {
        return PalParaValidation.Invalid("Введите дату рождения в формате ДД.ММ.ГГГГ")
    }
    // Period counts only completed years, so someone born 15.06.2000 is 17 on 14.06.2018.
    val age = birthDate?.let { Period.between(it, today).years }
    // Future dates and dates more than 100 years back are rejected even for disabled profiles.
    if (birthDate != null && (birthDate.isAfter(today) || age == null || age !in 0..100)) {
        return PalParaValidation.Invalid("Проверьте дату рождения")
    }
    // Disabled drafts may leave gender, birth date, goals and consent empty.
    if (draft.enabled) {
        if (gender !in palParaAllowedGenders) {
            return PalParaValidation.Invalid("Укажите пол в профиле")
        }
        if (birthDate == null) {
            return PalParaValidation.Invalid("Для ПалПары нужна дата рождения")
        }
        if (age == null || age !in 18..100) {
            return PalParaValidation.Invalid("ПалПара доступна только пользователям старше 18 лет")
        }
        if (draft.goals.isEmpty()) {
            return PalParaValidation.Invalid("Выберите хотя бы одну цель знакомства")
        }
        if (!draft.consentAccepted) {
            return PalParaValidation.Invalid("Подтвердите совершеннолетие и согласие на публикацию анкеты")
        }
    }
    // Sorts goals into PALPARA_GOALS order and drops repeats, so [travel, family, travel] becomes
    // [family, travel].
    val normalizedGoals = PALPARA_GOALS.map { it.key }.filter { it in draft.goals }
    return PalParaValidation.Valid(
        gender = gender,
        birthDateIso = birthDate?.toString().orEmpty(),
        dating = PalDatingProfile(
            enabled = draft.enabled,
            consentVersion = if (draft.enabled) PALPARA_CONSENT_VERSION else "",
            age = age,
            city = city,
            about = about,
            interests = interests,
            goals = normalizedGoals,
            lookingForGender = draft.lookingForGender,
            lookingForMinAge = minAge,
            lookingForMaxAge = maxAge,
            lookingForText = lookingForText
        ),
        datingConsent = draft.enabled
    )
}

/**
 * Turns 2000-06-15 into 15.06.2000. Blank or malformed input gives an empty string, so the form
 * field starts empty.
 */
fun palParaBirthDateInput(isoDate: String): String = if (isoDate.isBlank()) "" else {
    try {
        LocalDate.parse(isoDate).format(palParaInputDate)
    } catch (_: DateTimeParseException) {
        ""
    }
}
