/*
 * Builds one profile-editing page. It reads the current user once to fill in a publish toggle,
 * gender and seeking-gender combos, text fields, goal checkboxes, an age range and an 18+ consent
 * box. Two local refresh helpers keep derived views in step: the gender icon follows the gender
 * combo, and the publication hint and save caption follow the publish toggle. On save, every
 * widget value is copied into a PalParaDraft and checked by validatePalParaDraft. Only a Valid
 * result reaches controller.updatePalPara, whose callback reports the outcome and passes a
 * returned user to onUserUpdated.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PALPARA_GOALS
import drabenor.windows.model.PalParaDraft
import drabenor.windows.model.PalParaValidation
import drabenor.windows.model.PalUser
import drabenor.windows.model.palParaBirthDateInput
import drabenor.windows.model.validatePalParaDraft
import drabenor.windows.state.DesktopController

/**
 * Builds the ПалПара profile page. Gender, birth date and profile data are validated together and
 * saved through controller.updatePalPara. onUserUpdated receives the user returned after a
 * successful save.
 */
// Repeat of createPalParaSettingsPage (SecondaryDialogs.kt) with its local gender-icon and
// publication-state helpers; SecondaryDialogs.kt uses the hoisted ones. Kept out of the build.
fun createPalParaSettingsPage(
    parent: Component,
    controller: DesktopController,
    currentUser: () -> PalUser,
    onUserUpdated: (PalUser) -> Unit,
): JPanel {
    // currentUser is called only here, so every initial widget value comes from this one snapshot,
    // and the publication hint always judges "newly published" against this snapshot's enabled
    // flag.
    val initialUser = currentUser()
    val initialDating = initialUser.dating

    val enabled = JCheckBox("Показывать мою анкету в ПалПаре", initialDating.enabled).apply {
        isOpaque = false
        font = palFont(13, true)
        foreground = PalColors.INK
        alignmentX = Component.LEFT_ALIGNMENT
    }
    // Text is filled in by refreshPublicationState once the save button exists.
    val publicationState = label("", 11, PalColors.MUTED)
    // Shared by validation and server messages; its colour marks the outcome (DANGER for errors,
    // MUTED while saving, SUCCESS after a good save).
    val status = label("", 11, PalColors.MUTED).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 44)
    }

    // Index-aligned with the combo labels, so selectedIndex picks the key that is saved, e.g.
    // index 2 gives "female". Any stored gender other than male or female selects index 0.
    val genderKeys = arrayOf("unspecified", "male", "female")
    val genderBox = JComboBox(arrayOf("Не указан", "Мужчина", "Женщина")).localizeChoices().apply {
        selectedIndex = when (initialUser.gender) {
            "male" -> 1
            "female" -> 2
            else -> 0
        }
        font = palFont(13)
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        putClientProperty("FlatLaf.style", "arc: 19")
    }
    val genderIcon = JLabel().apply {
        preferredSize = Dimension(42, 42)
        minimumSize = preferredSize
        maximumSize = preferredSize
    }
    // Uses the selected key for both avatarToken and gender, so choosing index 1 requests the icon
    // for "avatar-male" with gender "male".
    fun refreshGenderIcon() {
        val key = genderKeys[genderBox.selectedIndex]
        genderIcon.icon = palPaybackIcon(
            size = 42,
            avatarToken = "avatar-$key",
            gender = key,
            modern = true,
        )
    }
    // Run once before the listener is attached so the icon matches the initial selection without
    // any user action.
    refreshGenderIcon()
    genderBox.addActionListener { refreshGenderIcon() }

    val birthDate = textField(palParaBirthDateInput(initialUser.birthDate), "ДД.ММ.ГГГГ")
    val city = textField(initialDating.city, "Например, Казань")
    val about = textArea(initialDating.about, rows = 4, height = 104)
    val interests = textArea(initialDating.interests.joinToString(", "), rows = 2, height = 72)
    val lookingForText = textArea(initialDating.lookingForText, rows = 3, height = 88)

    // Used only to set each checkbox's starting state; on save the goals are read back from
    // goalChecks instead.
    val selectedGoals = initialDating.goals.toMutableSet()
    // Insertion order follows PALPARA_GOALS, so the goal keys passed to the draft keep that order.
    val goalChecks = linkedMapOf<String, JCheckBox>()
    // Two columns with as many rows as needed, so six goals would fill three rows.
    val goalsPanel = JPanel(GridLayout(0, 2, 12, 5)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 172)
    }
    // Each row puts the goal's icon to the left of its checkbox; goal.key, not the visible title,
    // is what gets saved.
    PALPARA_GOALS.forEach { goal ->
        val check = JCheckBox(goal.title, selectedGoals.contains(goal.key)).apply {
            isOpaque = false
            font = palFont(11, true)
            foreground = PalColors.INK
        }
        goalChecks[goal.key] = check
        goalsPanel.add(JPanel(BorderLayout(7, 0)).apply {
            isOpaque = false
            add(JLabel(ResourceImageIcon(goal.iconResource, 30)), BorderLayout.WEST)
            add(check, BorderLayout.CENTER)
        })
    }

    // Same index scheme as genderKeys but in a different order: index 0 is "male", and any
    // unrecognised stored value falls back to index 2, "any".
    val lookingForKeys = arrayOf("male", "female", "any")
    val lookingForGender = JComboBox(arrayOf("Мужчину", "Женщину", "Неважно")).localizeChoices().apply {
        selectedIndex = when (initialDating.lookingForGender) {
            "male" -> 0
            "female" -> 1
            else -> 2
        }
        font = palFont(13)
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        putClientProperty("FlatLaf.style", "arc: 19")
    }
    // A null stored bound becomes an empty field so the placeholder shows; the text is later
    // passed to validation unparsed.
    val minAge = textField(initialDating.lookingForMinAge?.toString().orEmpty(), "от 18")
    val maxAge = textField(initialDating.lookingForMaxAge?.toString().orEmpty(), "до 100")
    val ageRange = JPanel(GridLayout(1, 2, 12, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 68)
        add(fieldGroup("Возраст от", minAge))
        add(fieldGroup("Возраст до", maxAge))
    }
    // Ticked at start only when the profile is enabled and its consentVersion equals this exact
    // string, so consent recorded under any other version must be given again.
    val consent = JCheckBox(
        "Мне исполнилось 18 лет, и я согласен(на) опубликовать анкету",
        initialDating.enabled && initialDating.consentVersion == "1.0-2026-08-07",
    ).apply {
        isOpaque = false
        font = palFont(12, true)
        foreground = PalColors.INK
        alignmentX = Component.LEFT_ALIGNMENT
    }
    // lateinit because refreshPublicationState writes save.text; the toggle listener is only
    // registered, not fired, before save is assigned below.
    lateinit var save: JButton
    // Cases are checked in order: newly on without consent shows the draft notice; newly on with
    // consent says it will appear after saving; on and already published says it stays visible;
    // off says it will be hidden.
    fun refreshPublicationState() {
        val toggledOn = enabled.isSelected
        publicationState.text = when {
            toggledOn && !initialDating.enabled && !consent.isSelected ->
                "Новая анкета заполняется в черновике. Публикация станет доступна после подтверждения 18+."
            toggledOn && !initialDating.enabled ->
                "После сохранения анкета будет сразу видна в лентах ПалПары."
            toggledOn ->
                "Анкета остаётся опубликованной и видна в лентах ПалПары."
            else ->
                "Анкета будет скрыта из всех лент ПалПары."
        }
        // Uses the same two captions as the button's initial text, so the label matches the toggle
        // however it was reached.
        save.text = if (toggledOn) "Сохранить и опубликовать" else "Сохранить анкету"
    }
    // Only the publish toggle triggers a refresh; ticking consent alone does not change the hint.
    enabled.addActionListener { refreshPublicationState() }

    save = primaryButton(if (enabled.isSelected) "Сохранить и опубликовать" else "Сохранить анкету") {
        // Raw field text is copied unchanged; parsing the date, interests and ages is left to
        // validatePalParaDraft.
        val draft = PalParaDraft(
            enabled = enabled.isSelected,
            gender = genderKeys[genderBox.selectedIndex],
            birthDateInput = birthDate.text,
            city = city.text,
            about = about.text,
            interestsInput = interests.text,
            goals = goalChecks.filterValues { it.isSelected }.keys,
            lookingForGender = lookingForKeys[lookingForGender.selectedIndex],
            lookingForMinAgeInput = minAge.text,
            lookingForMaxAgeInput = maxAge.text,
            lookingForText = lookingForText.text,
            consent18 = consent.isSelected,
        )
        // Invalid only shows its message and leaves the button enabled, so nothing is sent. Valid
        // supplies the cleaned values: ISO birth date, dating data and consent flag.
        val result = validatePalParaDraft(draft)
        when (result) {
            is PalParaValidation.Invalid -> {
                status.foreground = PalColors.DANGER
                status.text = result.message
            }
            is PalParaValidation.Valid -> {
                // Disabled while the request runs so repeated clicks don't send overlapping
                // updates; the callback re-enables it on both success and failure.
                save.isEnabled = false
                status.foreground = PalColors.MUTED
                status.text = "Сохраняю анкету…"
                controller.updatePalPara(
                    gender = result.gender,
                    birthDate = result.birthDateIso,
                    dating = result.dating,
                    consent18 = result.datingConsent,
                ) { success, message, updatedUser ->
                    save.isEnabled = true
                    // After a success with a returned user, the message is recoloured MUTED once
                    // onUserUpdated and the hint refresh have run; a success with a null user
                    // stays SUCCESS and skips both.
                    status.foreground = if (success) PalColors.SUCCESS else PalColors.DANGER
                    status.text = message
                    if (success && updatedUser != null) {
                        onUserUpdated(updatedUser)
                        refreshPublicationState()
                        status.foreground = PalColors.MUTED
                    }
                }
            }
        }
    }.apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 43)
    }
    // Sets the initial hint; the button caption was already set when it was created.
    refreshPublicationState()

    // Components are added top to bottom in display order, with status just above save so feedback
    // appears next to the button.
    val page = pagePanel()
    // Header row: a 48-pixel icon on the left, with title and subtitle stacked on the right.
    page.add(JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 58)
        add(JLabel(ResourceImageIcon("palpara_status.png", 48)), BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(label("ПалПара", 20, PalColors.INK, true))
            add(label("Добровольная анкета знакомств 18+", 11, PalColors.MUTED))
        }, BorderLayout.CENTER)
    })
    page.add(vGap(14))
    page.add(enabled)
    page.add(vGap(4))
    page.add(publicationState)
    page.add(vGap(16))

    val profileTitle = label("Ваш профиль", 12, PalColors.INK, true).apply { alignmentX = Component.LEFT_ALIGNMENT }
    page.add(profileTitle)
    page.add(vGap(6))
    // Row height is capped at 43 so the 42-pixel icon and the combo sit on one line.
    page.add(JPanel(BorderLayout(10, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 43)
        add(genderIcon, BorderLayout.WEST)
        add(genderBox, BorderLayout.CENTER)
    })
    page.add(vGap(5))
    page.add(wrapText(
        "Пол используется только для корректного отображения анкеты и иконки ПалПары.",
        10,
        PalColors.MUTED,
        2,
    ))
    page.add(vGap(13))
    page.add(fieldGroup(
        "Дата рождения*",
        birthDate,
        "Формат ДД.ММ.ГГГГ. Сервер проверяет возраст; полная дата другим пользователям не показывается.",
    ))
    page.add(vGap(13))
    page.add(fieldGroup("Город", city))
    page.add(vGap(13))
    page.add(fieldGroup("О себе · до 800 символов", about))
    page.add(vGap(13))
    page.add(fieldGroup("Увлечения через запятую · до 12", interests))

    page.add(vGap(16))
    val goalsTitle = label("Цели знакомства*", 12, PalColors.INK, true).apply { alignmentX = Component.LEFT_ALIGNMENT }
    page.add(goalsTitle)
    page.add(vGap(7))
    page.add(goalsPanel)

    page.add(vGap(15))
    page.add(fieldGroup("Кого Вы ищете", lookingForGender))
    page.add(vGap(13))
    page.add(ageRange)
    page.add(vGap(13))
    page.add(fieldGroup("Что важно в человеке · до 500 символов", lookingForText))

    page.add(vGap(15))
    page.add(consent)
    page.add(vGap(3))
    page.add(wrapText(
        "Пользователи увидят данные анкеты, но не увидят полную дату рождения, контакты и сведения защиты аккаунта.",
        10,
        PalColors.MUTED,
        3,
    ))
    // The only use of parent on this page: the terms dialog is opened relative to it.
    page.add(flatButton("Условия размещения анкеты") { showPalParaTermsDialog(parent) }.apply {
        foreground = PalColors.BLUE
        font = palFont(11, true)
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 34)
    })
    page.add(vGap(8))
    page.add(status)
    page.add(vGap(8))
    page.add(save)
    return page
}
