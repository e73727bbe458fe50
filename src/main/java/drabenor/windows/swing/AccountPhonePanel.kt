/*
 * Shows a Swing panel that walks a user through linking a phone number to an account, driving an
 * AccountPhoneLink and rebuilding its scrolling body for each AccountPhonePhase. User actions and
 * a one-shot timer all go through run, which marks the panel busy, launches the suspend work on
 * the Main dispatcher and, while the phase is PROVIDER or UNCERTAIN, re-arms the timer so poll
 * repeats. Buttons are enabled from the current input and phase by updateActions, which every text
 * change and render calls. Call start after construction, returnedToApp when the window regains
 * the user, and close when the panel is discarded.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.util.concurrent.CancellationException
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import drabenor.windows.model.phoneRegistrationVerificationHint
import drabenor.windows.state.AccountPhoneLink
import drabenor.windows.state.AccountPhonePhase
import drabenor.windows.state.normalizeAccountPhone
import drabenor.windows.state.safeAccountPhoneProviderUrl

class AccountPhonePanel(
    private val flow: AccountPhoneLink,
    private val openProvider: (String) -> Boolean,
    private val onDone: () -> Unit,
) : JPanel(BorderLayout(0, 12)), AutoCloseable {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later actions can still
     * run; close cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val body = ScrollableColumn()
    private val status = wrapText("Загружаем способы подтверждения…", 14, PalColors.MUTED, 3).apply { isFocusable = false }
    private val phone = JTextField().apply { phoneFieldStyle("Номер с кодом страны: +7…") }
    private val password = JPasswordField().apply { phoneFieldStyle("Текущий пароль ПалКонт") }
    private val consent = JCheckBox("Согласен на обработку данных для подтверждения номера").apply {
        font = palFont(14)
        isOpaque = false
    }
    private val code = JTextField().apply { phoneFieldStyle("Код из резервной почты") }
    private val pin = JPasswordField().apply { phoneFieldStyle("PIN из 4 цифр") }
    /**
     * Buttons of the current screen only; render clears and refills this list, and updateActions
     * enables them by their role property.
     */
    private val actions = mutableListOf<JButton>()
    /**
     * One-shot poll trigger; run stops it before each action and restarts it afterwards with the
     * flow's own delay, so 8 seconds is just the initial value.
     */
    private val timer = Timer(8_000) { poll() }.apply { isRepeats = false }
    /**
     * Set by close; it makes run refuse new work and keeps finished coroutines from touching the
     * panel afterwards.
     */
    private var closed = false
    private var busy = false
    private var loaded = false
    /**
     * Phase the body was last built for; a matching phase lets render keep the existing widgets
     * and what the user typed.
     */
    private var rendered: AccountPhonePhase? = null
    /**
     * Wall-clock millis of the last poll, used by returnedToApp to skip polls closer than 1.5 s
     * apart.
     */
    private var lastPoll = 0L

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(16, 20, 16, 20)
        add(JScrollPane(body).apply {
            border = null
            isOpaque = false
            viewport.isOpaque = false
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 22
        })
        add(status, BorderLayout.SOUTH)
        phone.document.addDocumentListener(simpleDocumentListener { updateActions() })
        password.document.addDocumentListener(simpleDocumentListener { updateActions() })
        consent.addActionListener { updateActions() }
        code.document.addDocumentListener(simpleDocumentListener { updateActions() })
        pin.document.addDocumentListener(simpleDocumentListener { updateActions() })
        // Builds the ENTRY screen before providers are loaded, so only the refresh button appears
        // until start finishes.
        render()
    }

    /**
     * Forces a rebuild because loading providers leaves the phase unchanged while the list of
     * buttons must change.
     */
    fun start() = run("Проверяем способы подтверждения…") { flow.load(); loaded = true; render(true) }

    fun returnedToApp() {
        // Example: a poll at 10 000 ms and a return at 11 000 ms gives 1 000, not over 1 500, so
        // no extra poll is sent.
        if (loaded && System.currentTimeMillis() - lastPoll > 1_500) poll()
    }

    private fun poll() {
        // Polls only in the waiting phases and never while another action runs, since run would
        // drop it anyway.
        if (busy || closed || flow.phase !in setOf(AccountPhonePhase.PROVIDER, AccountPhonePhase.UNCERTAIN)) return
        lastPoll = System.currentTimeMillis()
        run("Проверяем результат…") {
            flow.poll()
            render()
        }
    }

    private fun render(force: Boolean = false) {
        // Same phase and no force: refresh status and button states only, leaving fields and focus
        // untouched.
        if (!force && rendered == flow.phase) {
            if (flow.notice.isNotBlank()) status.text = flow.notice
            updateActions()
            return
        }
        rendered = flow.phase
        body.removeAll()
        actions.clear()
        when (flow.phase) {
            AccountPhonePhase.ENTRY -> {
                text(
                    if (flow.changing) "Подтвердите новый номер. До завершения проверки действует прежний."
                    else "Добавьте подтверждённый номер к этому профилю. Переписки и настройки сохранятся.",
                    2,
                )
                field("Телефон", phone)
                field("Текущий пароль", password)
                body.add(vGap(10))
                body.add(consent)
                action("Условия обработки данных") { openProvider("https://messenger.example/legal/consent/") }
                if (flow.providers.isEmpty()) {
                    if (loaded) text("Сейчас нет доступного способа подтверждения. Ваш профиль продолжает работать.", 3)
                    action("Обновить способы") { start() }
                } else {
                    flow.providers.forEach { provider ->
                        action("Подтвердить через ${provider.title}", primary = true, role = "provider") {
                            // Copied before launching so the chars can be zeroed in finally
                            // whatever the request does.
                            val secret = password.password
                            run("Готовим подтверждение…") {
                                try {
                                    flow.start(provider.id, phone.text, secret, consent.isSelected)
                                    // Cleared only when start returns normally; on an exception
                                    // the user keeps the typed password and run shows the error.
                                    password.text = ""
                                    render()
                                    // Opens the provider page only if safeAccountPhoneProviderUrl
                                    // accepts the URL; when the browser cannot be opened the
                                    // message set here stays, because run keeps any status other
                                    // than its own.
                                    safeAccountPhoneProviderUrl(flow.challenge?.actionUrl)?.let {
                                        if (!openProvider(it)) status.text = "Не удалось открыть браузер. Нажмите «Открыть сервис подтверждения»."
                                    }
                                } finally {
                                    // Wipe the copied password once the request is done
                                    secret.fill('\u0000')
                                }
                            }
                        }
                    }
                }
            }
            AccountPhonePhase.PROVIDER -> {
                text("Подтверждение номера ${flow.challenge?.maskedPhone ?: ""}", 2)
                text(phoneRegistrationVerificationHint("provider"), 3)
                action("Открыть сервис подтверждения", primary = true) {
                    safeAccountPhoneProviderUrl(flow.challenge?.actionUrl)?.let {
                        if (!openProvider(it)) status.text = "Не удалось открыть браузер."
                    }
                }
                action("Проверить результат") { poll() }
            }
            AccountPhonePhase.SECURITY -> {
                text("Код отправлен на ${flow.securityChallenge?.maskedEmail?.ifBlank { "резервную почту" } ?: ""}.", 2)
                field("Код из письма", code)
                field("PIN", pin)
                action("Подтвердить номер", primary = true, role = "confirm") {
                    // The PIN chars and trimmed code are taken before the coroutine starts, so
                    // later edits do not change what is sent.
                    val secret = pin.password
                    val entered = code.text.trim()
                    run("Сохраняем номер…") {
                        try {
                            flow.confirm(entered, secret)
                            render()
                        } finally {
                            // Both the PIN copy and the input fields are wiped on success and
                            // failure alike, so a retry needs fresh entry.
                            secret.fill('\u0000')
                            pin.text = ""
                            code.text = ""
                        }
                    }
                }
            }
            AccountPhonePhase.FAILED -> {
                // Entering FAILED discards all typed secrets and the consent tick, so starting
                // over begins from empty input.
                password.text = ""
                pin.text = ""
                code.text = ""
                consent.isSelected = false
                text(flow.notice, 4)
                action("Начать заново", primary = true) {
                    flow.restart()
                    render(true)
                }
            }
            AccountPhonePhase.UNCERTAIN -> {
                text(flow.notice, 4)
                action("Проверить сохранение номера", primary = true) { poll() }
            }
            AccountPhonePhase.COMPLETE -> {
                text(flow.notice, 3, PalColors.GREEN)
                action("Готово", primary = true) { onDone() }
            }
            AccountPhonePhase.SAVING -> text("Сохраняем подтверждённый номер…", 2)
        }
        // A non-blank notice from the flow replaces the status line; a blank one leaves the
        // previous text.
        if (flow.notice.isNotBlank()) status.text = flow.notice
        updateActions()
        body.revalidate()
        body.repaint()
    }

    private fun field(title: String, field: JTextField) {
        body.add(vGap(12))
        body.add(label(title, 14, PalColors.MUTED))
        body.add(vGap(5))
        body.add(field)
        field.accessibleContext.accessibleName = title
    }

    private fun text(value: String, lines: Int, color: Color = PalColors.INK) {
        val area = wrapText(value, 15, color, lines)
        // Height is capped at 24 px per line, e.g. 3 lines gives at most 72 px, so BoxLayout-style
        // stacking does not stretch the text.
        area.maximumSize = Dimension(Int.MAX_VALUE, lines * 24)
        body.add(area)
    }

    private fun action(title: String, primary: Boolean = false, role: String = "", run: () -> Unit) {
        val button = if (primary) primaryButton(title, run) else flatButton(title, onClick = run)
        button.font = palFont(14, primary)
        button.preferredSize = Dimension(440, 40)
        button.maximumSize = Dimension(Int.MAX_VALUE, 40)
        // Role tag read by updateActions: "provider" and "confirm" get input checks, any other
        // value only depends on busy.
        button.putClientProperty("phone.role", role)
        body.add(vGap(8))
        body.add(button)
        actions.add(button)
    }

    private fun updateActions() {
        // Phone, password and consent are editable only on the ENTRY screen; code and PIN are
        // merely disabled while busy.
        listOf(phone, password).forEach { it.isEnabled = !busy && flow.phase == AccountPhonePhase.ENTRY }
        consent.isEnabled = !busy && flow.phase == AccountPhonePhase.ENTRY
        code.isEnabled = !busy
        pin.isEnabled = !busy
        actions.forEach { button ->
            button.isEnabled = !busy && when (button.getClientProperty("phone.role")) {
                "provider" -> loaded && consent.isSelected && normalizeAccountPhone(phone.text) != null && password.document.length > 0
                "confirm" -> {
                    // Example: a codeLength of 6 with input "12345 " trims to five chars and keeps
                    // the button off; six digits plus a 4-char PIN enable it.
                    val entered = code.text.trim()
                    flow.securityChallenge?.let { challenge ->
                        entered.length == challenge.codeLength && entered.all(Char::isDigit) && pin.document.length == 4
                    } ?: false
                }
                else -> true
            }
        }
    }

    private fun run(message: String, action: suspend () -> Unit) {
        // Drops the request while another action runs or after close, so double clicks and timer
        // ticks never overlap.
        if (closed || busy) return
        busy = true
        // Stopping the timer keeps a scheduled poll from firing during this action; finally
        // decides whether to re-arm it.
        timer.stop()
        status.text = message
        status.foreground = PalColors.MUTED
        updateActions()
        scope.launch {
            try {
                action()
                // Only replaces the progress message; any status set by the action itself, such as
                // a browser failure, stays visible.
                if (status.text == message) status.text = flow.notice
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation from close ends the coroutine instead of being shown as
                // a user error.
                throw cancelled
            } catch (_: Exception) {
                status.text = "Не удалось подтвердить действие. Проверьте введённые данные и подключение."
                status.foreground = PalColors.DANGER
            } finally {
                // After close the panel state is left alone and the timer is not restarted.
                if (!closed) {
                    busy = false
                    updateActions()
                    if (flow.phase in setOf(AccountPhonePhase.PROVIDER, AccountPhonePhase.UNCERTAIN)) {
                        // Restart uses this delay, so the flow's pollDelayMillis sets how long
                        // until the next automatic poll.
                        timer.initialDelay = flow.pollDelayMillis.toInt()
                        timer.restart()
                    }
                }
            }
        }
    }

    override fun close() {
        // Set first so any coroutine finishing after this point skips its finally work.
        closed = true
        timer.stop()
        scope.cancel()
        flow.close()
        // Clears every input so no phone, password, code or PIN remains in the discarded panel.
        listOf(phone, password, code, pin).forEach { it.text = "" }
        consent.isSelected = false
    }
}
