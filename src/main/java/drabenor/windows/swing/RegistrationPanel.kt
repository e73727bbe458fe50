/*
 * Runs a phone-first self-registration flow in a Swing panel on top of a RegistrationSession. The
 * user confirms a phone number through a provider, then fills in the profile form. Every user step
 * goes through run, which marks the panel busy and stops the poll timer. It then runs the suspend
 * step on the Main dispatcher, copies the session notice to the status line and re-arms polling
 * while the phase is PROVIDER or PROFILE. render rebuilds the body only when the phase or Mobile
 * ID step changes; otherwise updateActions just refreshes enabled states and countdown labels, and
 * it also runs on every edit and every second. start must be called to load providers, and close
 * stops the timers, closes the session, cancels the scope and clears the fields.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.util.concurrent.CancellationException
import java.util.LinkedHashMap
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.Timer
import javax.swing.UIManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import drabenor.windows.model.MobileIdStep
import drabenor.windows.model.RegistrationPhoneProvider
import drabenor.windows.model.isMobileIdProvider
import drabenor.windows.model.mobileIdStepNotice
import drabenor.windows.model.phoneVerificationRetryLabel
import drabenor.windows.model.validMobileIdCode
import drabenor.windows.state.RegistrationPhase
import drabenor.windows.state.RegistrationSession
import drabenor.windows.state.normalizeAccountPhone
import drabenor.windows.state.safeAccountPhoneProviderUrl

/** Self-registration screens: phone confirmation first, then the profile form. */
internal class RegistrationPanel(
    private val flow: RegistrationSession,
    private val openLink: (String) -> Boolean,
    private val onDone: () -> Unit,
) : JPanel(BorderLayout(0, 14)), AutoCloseable {
    /**
     * Launched steps resume on the Main dispatcher, so the blocks passed to run update components
     * directly; SupervisorJob keeps one failed child from cancelling the scope for later steps.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set only by close; once true, run refuses new work and finally blocks skip all UI updates.
     */
    private var closed = false
    /**
     * True from the moment run accepts a step until its finally block, so at most one step runs at
     * a time; poll and run return early while it is set.
     */
    private var busy = false
    /**
     * Set only for the duration of a background status poll, so the SMS code field stays editable
     * while that poll holds busy.
     */
    private var checkingStatus = false
    /**
     * Becomes true after the first successful flow.load; until then provider buttons stay disabled
     * and returnedToApp does nothing.
     */
    private var loaded = false
    /**
     * Together with renderedMobileIdStep this is the key render compares against to decide whether
     * the body must be rebuilt.
     */
    private var rendered: RegistrationPhase? = null
    private var renderedMobileIdStep: MobileIdStep? = null
    /**
     * Wall-clock milliseconds of the last poll, used by returnedToApp to skip a check made within
     * 1.5 seconds of the previous one.
     */
    private var lastPoll = 0L

    private val body = ScrollableColumn()
    private val title = label("1. Подтвердите номер", 23, PalColors.INK, true)
    private val status = wrapText(" ", 14, PalColors.MUTED, 3).apply { isFocusable = false }

    private val phone = entryField("Номер с кодом страны: +7…")
    private val smsCode = entryField("Код из SMS")
    private val handle = entryField("Например, alex_work")
    private val name = entryField("Как к вам обращаться")
    private val password = JPasswordField().apply { entryStyle(this, "Не менее 8 символов") }
    private val repeated = JPasswordField().apply { entryStyle(this, "Повторите пароль") }
    private val male = JRadioButton("Мужской").apply { font = palFont(15); isOpaque = false }
    private val female = JRadioButton("Женский").apply { font = palFont(15); isOpaque = false }
    private val agreement = legalBox("Принимаю Пользовательское соглашение")
    private val privacy = legalBox("Ознакомлен(а) с Политикой конфиденциальности")
    private val consent = legalBox("Даю согласие на обработку персональных данных")

    /**
     * Yields an empty string when neither radio button is selected; the ButtonGroup below keeps at
     * most one selected.
     */
    private val gender get() = if (male.isSelected) "male" else if (female.isSelected) "female" else ""
    private val legalAccepted get() = agreement.isSelected && privacy.isSelected && consent.isSelected
    /**
     * Every button placed in the current body; it is cleared on each rebuild so updateActions only
     * toggles visible buttons.
     */
    private val buttons = ArrayList<JButton>()
    /**
     * Maps each provider button to its provider so updateActions can relabel it with its own retry
     * countdown.
     */
    private val providerButtons = LinkedHashMap<JButton, RegistrationPhoneProvider>()
    /**
     * One-shot: it fires poll once per restart, so polling continues as a chain that run's finally
     * block and poll's PROFILE branch keep re-arming.
     */
    private val timer = Timer(8_000) { poll() }.apply { isRepeats = false }
    /**
     * Repeats every second to refresh countdown labels and enabled states; it is started by start.
     */
    private val retryTimer = Timer(1_000) { updateActions() }
    /**
     * This field, submit and smsSubmit point at buttons of the current phase only and are nulled
     * on rebuild, so updateActions skips the ones that are absent.
     */
    private var retryButton: JButton? = null
    private var submit: JButton? = null
    private var smsSubmit: JButton? = null

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(20, 24, 16, 24)
        add(title, BorderLayout.NORTH)
        add(JScrollPane(body).apply {
            border = null; isOpaque = false; viewport.isOpaque = false
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 24
        })
        add(status, BorderLayout.SOUTH)
        ButtonGroup().apply { add(male); add(female) }
        // Any edit re-evaluates enabled states, for example a provider button needs a phone that
        // normalizeAccountPhone accepts.
        listOf(phone, handle, name, password, repeated, smsCode).forEach {
            it.document.addDocumentListener(simpleDocumentListener { updateActions() })
        }
        listOf(agreement, privacy, consent, male, female).forEach { it.addActionListener { updateActions() } }
        // Builds the first screen from the session's current phase before start has loaded any
        // providers.
        render()
    }

    /** Loads the available confirmation methods. */
    fun start() {
        if (!closed) retryTimer.start()
        run("Проверяем способы подтверждения…") {
        // Forced, because loading does not change the phase or step, yet the unavailable-providers
        // notice depends on loaded.
        flow.load(); loaded = true; render(true)
        }
    }

    /** Checks the confirmation status right away when the user comes back to the app. */
    fun returnedToApp() {
        // With lastPoll 1,000 ms ago nothing happens; at 2,000 ms poll runs at once instead of
        // waiting for the timer.
        if (loaded && System.currentTimeMillis() - lastPoll > 1_500L) poll()
    }

    private fun poll() {
        // Polling matters only while waiting for confirmation (PROVIDER) or while the proof may
        // expire (PROFILE); a tick during a busy step is dropped, and run's finally block re-arms
        // the timer.
        if (busy || closed || flow.phase !in setOf(RegistrationPhase.PROVIDER, RegistrationPhase.PROFILE)) return
        lastPoll = System.currentTimeMillis()
        // In PROFILE the expiry check runs synchronously outside run, so the form is not disabled
        // while the user types; a CancellationException here ends registration through onDone.
        if (flow.phase == RegistrationPhase.PROFILE) {
            try {
                flow.refreshProofExpiry(); render()
                if (flow.phase != RegistrationPhase.PROFILE) status.text = flow.notice
            } catch (_: CancellationException) { onDone(); return }
            // Re-armed only while the proof is still valid; after expiry the rebuilt screen takes
            // over.
            if (flow.phase == RegistrationPhase.PROFILE) timer.restart()
            return
        }
        checkingStatus = true
        run("Проверяем подтверждение…") {
            try {
                flow.poll(); render()
            } finally {
                checkingStatus = false
            }
        }
    }

    /** Rebuilds the controls only when the phase or the Mobile ID step changed, unless forced. */
    private fun render(force: Boolean = false) {
        // With an unchanged key the existing controls stay in place and only their enabled states
        // and labels are refreshed.
        if (!force && rendered == flow.phase && renderedMobileIdStep == flow.mobileIdStep) {
            updateActions(); return
        }
        rendered = flow.phase
        renderedMobileIdStep = flow.mobileIdStep
        body.removeAll()
        // Without this clear, updateActions would keep toggling buttons that are no longer in the
        // body.
        buttons.clear(); providerButtons.clear(); submit = null; retryButton = null; smsSubmit = null
        when (flow.phase) {
            RegistrationPhase.CONTACT -> {
                title.text = "1. Подтвердите номер"
                text("Выберите сервис, в котором у вас указан этот номер. После подтверждения вернитесь в ПалКонт.", 2)
                body.add(field("Телефон", phone))
                legalRows(); body.add(vGap(18))
                val row = JPanel(GridLayout(1, 3, 10, 0)).apply { isOpaque = false; maximumSize = Dimension(Int.MAX_VALUE, 74) }
                RegistrationPhoneProvider.entries.forEach { provider ->
                    val button = outlinedButton(provider.title) { startProvider(provider) }.apply {
                        font = palFont(15, true); preferredSize = Dimension(180, 70)
                        icon = registrationProviderIcon(provider); horizontalTextPosition = SwingConstants.CENTER
                        verticalTextPosition = SwingConstants.BOTTOM; iconTextGap = 5
                        accessibleContext.accessibleName = "Подтвердить номер через ${provider.title}"
                    }
                    providerButtons[button] = provider; buttons += button; row.add(button)
                }
                body.add(row)
                // Shown only after a load, so the empty list before loading does not produce this
                // message.
                if (loaded && flow.providers.isEmpty()) text("Сервисы подтверждения сейчас недоступны. Попробуйте обновить способы позже.", 3)
                action("Обновить способы") { start() }
            }
            RegistrationPhase.PROVIDER -> {
                title.text = "Подтверждаем номер"
                text(flow.challenge?.maskedPhone.orEmpty(), 1)
                val challenge = flow.challenge?.method.orEmpty()
                if (isMobileIdProvider(challenge)) {
                    text(mobileIdStepNotice(flow.mobileIdStep), 2)
                    // The code field appears only at the SMS step; other Mobile ID steps advance
                    // through polling.
                    if (flow.mobileIdStep == MobileIdStep.SMS) {
                        body.add(field("Код из SMS", smsCode))
                        smsSubmit = action("Подтвердить код", true) {
                            // The code is read on the event thread before launching; the field is
                            // cleared only after submitMobileIdCode returns, so a rejected code
                            // stays for editing.
                            val value = smsCode.text
                            run("Проверяем код…") {
                                flow.submitMobileIdCode(value)
                                smsCode.text = ""
                                render()
                            }
                        }
                    }
                } else {
                    text("Подтвердите номер в сервисе. ПалКонт проверит результат автоматически — окно можно оставить открытым.", 3)
                    action("Открыть сервис подтверждения", true) { openChallenge() }
                }
                action("Проверить сейчас") { poll() }
                // Forced so the contact screen is rebuilt even if the render key happens to
                // compare equal.
                action("Указать другой номер") { flow.restart(); render(true) }
            }
            RegistrationPhase.PROFILE -> {
                title.text = "2. Заполните профиль"
                text("Телефон ${flow.verifiedContact} подтверждён", 1, PalColors.GREEN)
                body.add(pair(field("ПалКонт ID", handle), field("Ваше имя", name)))
                text("ID: 3–32 латинских символа, цифры, точка, дефис или подчёркивание.", 2, PalColors.MUTED)
                body.add(label("Пол", 14, PalColors.MUTED))
                body.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; maximumSize = Dimension(Int.MAX_VALUE, 40); add(male); add(hGap(24)); add(female) })
                body.add(pair(field("Пароль", password), field("Повтор пароля", repeated)))
                val show = JCheckBox("Показать пароль").apply { font = palFont(14); isOpaque = false }
                // Falls back to a bullet when the look and feel gives no Char for the echo
                // character.
                val defaultMask = UIManager.get("PasswordField.echoChar") as? Char ?: '•'
                // Reset on every rebuild because the new show box starts unchecked.
                password.echoChar = defaultMask; repeated.echoChar = defaultMask
                // An echo character of zero makes a JPasswordField display plain text.
                show.addActionListener { password.echoChar = if (show.isSelected) 0.toChar() else defaultMask; repeated.echoChar = if (show.isSelected) 0.toChar() else defaultMask }
                body.add(show); legalRows()
                submit = action("Создать аккаунт", true) {
                    // The copied password is wiped once the submission has finished.
                    val secret = password.password
                    // All inputs are captured before launching, so edits made during submission do
                    // not change what is sent.
                    val currentHandle = handle.text; val currentName = name.text; val currentGender = gender; val currentLegal = legalAccepted
                    run("Создаём профиль…") {
                        try {
                            flow.submit(currentHandle, currentName, secret, currentGender, currentLegal)
                            render()
                            // Only COMPLETE leaves the panel; FAILED or UNCERTAIN outcomes are
                            // rendered here instead.
                            if (flow.phase == RegistrationPhase.COMPLETE) onDone()
                        } finally { secret.fill(0.toChar()) }
                    }
                }
                action("Изменить номер") { flow.restart(); render(true) }
            }
            RegistrationPhase.FAILED -> {
                title.text = "Нужно повторить подтверждение"
                text(flow.notice, 4)
                retryButton = action("Подтвердить номер ещё раз", true) {
                    // A click while a countdown is still running does nothing; updateActions also
                    // keeps the button disabled then.
                    if (flow.retryRemainingSeconds == 0L) { flow.restart(); render(true) }
                }
                // Offered only if a countdown was running when the screen was built; it stays
                // after the countdown ends because that does not trigger a rebuild.
                if (flow.retryRemainingSeconds > 0L) action("Выбрать другой способ") { flow.restart(); render(true) }
            }
            RegistrationPhase.UNCERTAIN -> {
                title.text = "Проверьте вход в аккаунт"
                // Both password fields are emptied when the outcome is uncertain and the user is
                // sent to sign in instead.
                password.text = ""; repeated.text = ""
                text(flow.notice, 5)
                action("Перейти ко входу", true, onDone)
            }
            RegistrationPhase.COMPLETE -> {
                title.text = "Профиль создан"
                action("Открыть ПалКонт", true, onDone)
            }
            // No actions are offered here; the screen only shows the progress text.
            RegistrationPhase.SUBMITTING -> text("Создаём профиль…", 2)
        }
        updateActions()
        body.revalidate(); body.repaint()
    }

    private fun startProvider(provider: RegistrationPhoneProvider) {
        // Phone and consent are read before launching, and the old SMS code is cleared so it
        // cannot be sent in a new attempt.
        val value = phone.text; val legal = legalAccepted
        smsCode.text = ""
        // The link opens only after flow.start has produced a challenge; if start throws, nothing
        // opens.
        run("Открываем ${provider.title}…") { flow.start(provider.id, value, legal); render(); openChallenge() }
    }

    private fun openChallenge() {
        // A URL rejected by safeAccountPhoneProviderUrl is silently ignored; the status message
        // appears only when openLink reports failure.
        safeAccountPhoneProviderUrl(flow.challenge?.actionUrl)?.let { if (!openLink(it)) status.text = "Не удалось открыть браузер. Нажмите «Открыть сервис подтверждения»." }
    }

    private fun legalRows() {
        body.add(vGap(10))
        // Each consent checkbox gets a read button beside it, and its tooltip shows the edition
        // number.
        listOf(Triple(agreement, "agreement", "1.3"), Triple(privacy, "privacy", "1.8"), Triple(consent, "consent", "1.4")).forEach { (box, path, version) ->
            body.add(JPanel(BorderLayout(6, 0)).apply {
                isOpaque = false; maximumSize = Dimension(Int.MAX_VALUE, 36); preferredSize = Dimension(620, 36)
                add(box)
                val view = flatButton("Читать") { if (!openLink("https://docs-portal.example/legal/$path/")) status.text = "Не удалось открыть документ." }
                view.font = palFont(13); view.toolTipText = "Редакция $version"
                buttons += view; add(view, BorderLayout.EAST)
            })
        }
    }

    /**
     * Gives the input the label text as its accessible name so assistive tools announce it.
     */
    private fun field(text: String, input: JTextField) = ScrollableColumn().apply {
        add(vGap(12)); add(label(text, 14, PalColors.MUTED)); add(vGap(5)); add(input)
        maximumSize = Dimension(Int.MAX_VALUE, 80); input.accessibleContext.accessibleName = text
    }

    private fun pair(first: JComponent, second: JComponent) = JPanel(GridLayout(1, 2, 16, 0)).apply { isOpaque = false; add(first); add(second); maximumSize = Dimension(Int.MAX_VALUE, 80) }

    private fun text(value: String, rows: Int, color: Color = PalColors.INK) {
        // The height cap grows with rows; for example, rows 3 allows 72 pixels.
        body.add(wrapText(value, 15, color, rows).apply { isFocusable = false; maximumSize = Dimension(Int.MAX_VALUE, rows * 24) })
    }

    private fun action(textValue: String, primary: Boolean = false, run: () -> Unit): JButton {
        val button = if (primary) primaryButton(textValue, run) else flatButton(textValue, onClick = run)
        button.font = palFont(15, primary); button.preferredSize = Dimension(600, 42); button.maximumSize = Dimension(Int.MAX_VALUE, 42)
        // Registered in buttons so updateActions enables and disables it with all the others.
        body.add(vGap(10)); body.add(button); buttons += button
        return button
    }

    /** Enables or disables the controls for the current state. */
    private fun updateActions() {
        val ready = !busy && !closed
        listOf(phone, handle, name, password, repeated, male, female, agreement, privacy, consent).forEach { it.isEnabled = ready }
        // Stays editable during a background status poll but not during any other step.
        smsCode.isEnabled = !closed && (!busy || checkingStatus)
        buttons.forEach { it.isEnabled = ready }
        // Needs a code that passes validMobileIdCode and a session that is still at the SMS step.
        smsSubmit?.isEnabled = ready && validMobileIdCode(smsCode.text) && flow.mobileIdStep == MobileIdStep.SMS
        providerButtons.forEach { (button, provider) ->
            val available = loaded && provider in flow.providers
            // With 30 seconds remaining the button shows the countdown label and stays disabled;
            // at 0 it shows the title again.
            val remaining = flow.retrySeconds(provider.id, phone.text)
            button.text = if (remaining > 0) phoneVerificationRetryLabel(remaining, true) else provider.title
            // Enabled only when idle, the provider was loaded, no countdown is running, all three
            // consents are checked and the phone normalizes.
            button.isEnabled = ready && available && remaining == 0L && legalAccepted &&
                normalizeAccountPhone(phone.text) != null
            button.toolTipText = when {
                !available -> "Подтверждение через ${provider.title} пока недоступно"
                else -> "Подтвердите номер в ${provider.title}"
            }
        }
        retryButton?.let { button ->
            val remaining = flow.retryRemainingSeconds
            button.text = if (remaining > 0) phoneVerificationRetryLabel(remaining)
                else "Подтвердить номер ещё раз"
            // Counts down every second through retryTimer and becomes clickable at 0.
            button.isEnabled = ready && remaining == 0L
        }
        val pass = password.password
        val rep = repeated.password
        try {
            // The && chain stops on a password mismatch, so canSubmit is consulted only when both
            // entries match.
            submit?.isEnabled = ready && pass.contentEquals(rep) &&
                flow.canSubmit(handle.text, name.text, String(pass), gender, legalAccepted)
        } finally {
            // getPassword returns fresh arrays, so both copies are zeroed once the check is done.
            pass.fill(0.toChar())
            rep.fill(0.toChar())
        }
    }

    private fun run(message: String, action: suspend () -> Unit) {
        // A second call while busy is ignored, which drops double clicks and timer ticks during a
        // step.
        if (busy || closed) return
        // The poll timer stays stopped for the whole step and is re-armed in finally.
        busy = true; timer.stop()
        if (message.isNotBlank()) status.text = message
        status.foreground = PalColors.MUTED
        updateActions()
        scope.launch {
            try {
                action()
                // The status is overwritten only if the step left it unchanged; for example, the
                // browser-failure text set by openChallenge survives.
                if (!closed && (message.isBlank() || status.text == message)) {
                    // When the body already shows the current Mobile ID step notice, the status is
                    // blanked instead of repeating it.
                    status.text = if (flow.phase == RegistrationPhase.PROVIDER &&
                        isMobileIdProvider(flow.challenge?.method.orEmpty()) &&
                        flow.notice == mobileIdStepNotice(flow.mobileIdStep)) " " else flow.notice
                }
            } catch (cancelled: CancellationException) {
                // Cancellation coming from the session ends registration unless the panel itself
                // was closed; it is rethrown so the coroutine still ends cancelled.
                if (!closed) onDone()
                throw cancelled
            } catch (_: Exception) {
                // Any other failure leaves the phase as it was and shows a generic error in the
                // danger color.
                status.text = "Не удалось выполнить действие. Проверьте данные и подключение."
                status.foreground = PalColors.DANGER
            } finally {
                if (!closed) {
                    busy = false; updateActions()
                    if (flow.phase in setOf(RegistrationPhase.PROVIDER, RegistrationPhase.PROFILE)) {
                        // The next poll delay comes from the session, narrowed from Long to the
                        // Int that Timer needs.
                        timer.initialDelay = flow.pollDelayMillis.toInt(); timer.restart()
                    }
                }
            }
        }
    }

    override fun close() {
        closed = true
        timer.stop()
        retryTimer.stop()
        flow.close()
        scope.cancel()
        // All text fields are emptied, including both password fields.
        listOf(phone, handle, name, password, repeated, smsCode).forEach { it.text = "" }
    }
}
