/*
 * Drives one account's phone link or phone change as a state machine. start asks the transport for
 * a provider challenge, and poll checks its status until it is verified. A security step then
 * either completes at once or waits for confirm with an emailed code and PIN, and complete saves
 * the number. Every operation wrapped in exclusively rejects overlapping calls, and checkActive
 * after each transport call aborts with CancellationException once the link is closed or the
 * account changes. If the save throws, the phase becomes UNCERTAIN and later polls check the
 * profile instead of restarting.
 */
package drabenor.windows.state

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex

import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalUser
import drabenor.windows.model.PalVerificationConfirmation
import drabenor.windows.model.PhoneVerificationPhase
import drabenor.windows.model.RegistrationPhoneProvider
import drabenor.windows.model.availableAccountPhoneProviders
import drabenor.windows.model.parseVerificationDeadline
import drabenor.windows.model.phoneRegistrationVerificationHint
import drabenor.windows.model.phoneVerificationFailureMessage
import drabenor.windows.model.phoneVerificationPollDelayMillis
import drabenor.windows.model.phoneVerificationRetryNotice
import drabenor.windows.model.phoneVerificationStatusFailureResult
import java.net.URI

/**
 * changing picks the change_phone or link_phone security action and is passed to provider
 * filtering, start and complete; now is injectable so deadline checks can be driven by a fixed
 * clock.
 */
class AccountPhoneLink internal constructor(
    private val transport: AccountPhoneTransport,
    private val accountId: String,
    val changing: Boolean,
    private val isCurrentAccount: () -> Boolean,
    private val applyUser: (PalUser) -> Unit,
    private val now: () -> Instant = { Instant.now() },
) : AutoCloseable {
    // Only ever taken with tryLock, so a second call while one is running fails instead of
    // waiting; restart reads isLocked to refuse while an operation is in flight.
    private val operation = Mutex()
    private var closed = false
    // Private copy of the caller's password from start, sent to startSecurity and complete, and
    // zero-filled by clearProofs.
    private var password = CharArray(0)
    // Normalized number from start, compared with the profile's contact phone when an uncertain
    // save is reconciled.
    private var requestedPhone = ""
    // Confirmation taken from a VERIFIED status; its verificationToken is what complete submits.
    private var proof: PalVerificationConfirmation? = null

    var phase: AccountPhonePhase = AccountPhonePhase.ENTRY
        private set
    var capabilities: PalPhoneVerificationCapabilities = PalPhoneVerificationCapabilities()
        private set
    var challenge: PalPhoneVerificationChallenge? = null
        private set
    var securityChallenge: PalAccountSecurityChallenge? = null
        private set
    var notice: String = ""
        private set
    // Counts consecutive non-terminal status errors and feeds pollDelayMillis; a successful
    // status, start or restart resets it to zero.
    var failures: Int = 0
        private set

    val providers: List<RegistrationPhoneProvider>
        get() = availableAccountPhoneProviders(capabilities, changing)

    val pollDelayMillis: Long
        get() = phoneVerificationPollDelayMillis(failures)

    // The fetched capabilities are stored only after checkActive, so a reply arriving after close
    // or an account switch is dropped.
    suspend fun load() = exclusively {
        val result = transport.capabilities()
        checkActive()
        capabilities = result
    }

    suspend fun start(
        provider: String,
        phone: String,
        passwordValue: CharArray,
        consent: Boolean,
    ) = exclusively {
        // All preconditions are checked before any network call, so a rejected start leaves the
        // phase at ENTRY.
        check(phase == AccountPhonePhase.ENTRY)
        require(consent && passwordValue.isNotEmpty())
        require(providers.any { it.id == provider })
        val normalized = normalizeAccountPhone(phone)
            ?: throw IllegalArgumentException("Проверьте номер телефона")
        // Wipes secrets left from an earlier attempt before a new password is sent.
        clearProofs()
        val result = transport.start(
            provider = provider,
            phone = normalized,
            password = String(passwordValue),
            changing = changing,
        )
        checkActive()
        // The reply must echo the chosen provider, use poll mode, carry an https action URL and an
        // unexpired deadline; otherwise start throws and nothing below runs.
        require(result.method == provider &&
            result.id.isNotBlank() &&
            result.verificationMode == "poll" &&
            safeAccountPhoneProviderUrl(result.actionUrl) != null &&
            deadlineValid(result.expiresAt)) { "Не удалось подготовить подтверждение номера" }
        requestedPhone = normalized
        // Copied so the caller may wipe its own array; the copy lives until clearProofs.
        password = passwordValue.copyOf()
        challenge = result
        phase = AccountPhonePhase.PROVIDER
        failures = 0
        notice = phoneRegistrationVerificationHint("provider")
    }

    suspend fun poll() = exclusively {
        // In UNCERTAIN the save outcome is unknown, so polling checks the profile rather than the
        // challenge.
        if (phase == AccountPhonePhase.UNCERTAIN) {
            reconcileCompletion()
            return@exclusively
        }
        if (phase != AccountPhonePhase.PROVIDER) return@exclusively
        val current = requireNotNull(challenge)
        if (!deadlineValid(current.expiresAt)) {
            fail("Время подтверждения истекло. Начните заново.")
            return@exclusively
        }
        // CancellationException is rethrown so close, account switches and coroutine cancellation
        // are not counted as transient failures.
        val status = try {
            transport.status(current.id).also { checkActive() }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            checkActive()
            // A non-null result ends the flow; otherwise failures grows, which is passed to
            // phoneVerificationPollDelayMillis, and the phase stays PROVIDER.
            val terminal = phoneVerificationStatusFailureResult(exception)
            if (terminal != null) {
                fail(phoneVerificationFailureMessage(terminal))
                return@exclusively
            }
            failures++
            notice = phoneVerificationRetryNotice(exception)
            return@exclusively
        }
        failures = 0
        when (status.phase) {
            PhoneVerificationPhase.PENDING -> {
                notice = phoneRegistrationVerificationHint("provider")
            }
            PhoneVerificationPhase.VERIFIED -> {
                val verification = status.confirmation
                if (verification == null || !deadlineValid(verification.expiresAt)) {
                    fail("Подтверждение истекло. Подтвердите номер ещё раз.")
                    return@exclusively
                }
                proof = verification
                // The phase moves to SECURITY before startSecurity; any non-cancellation exception
                // in this block, including a failed require, ends in FAILED.
                phase = AccountPhonePhase.SECURITY
                try {
                    val action = if (changing) "change_phone" else "link_phone"
                    val security = transport.startSecurity(action, String(password))
                    checkActive()
                    require(security.action == action)
                    if (security.required) {
                        // The code length must fall within 4..12, which bounds the exact-length
                        // check in confirm.
                        require(security.id.isNotBlank() && security.codeLength in 4..12 &&
                            deadlineValid(security.expiresAt))
                        securityChallenge = security
                        notice = "Подтвердите действие кодом из резервной почты и PIN."
                    } else {
                        // When no security step is required, the save runs immediately with an
                        // empty security token.
                        complete("")
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    fail("Не удалось подготовить защитное подтверждение. Начните заново.")
                }
            }
            else -> fail(phoneVerificationFailureMessage(status))
        }
    }

    suspend fun confirm(code: String, pin: CharArray) = exclusively {
        check(phase == AccountPhonePhase.SECURITY)
        val security = requireNotNull(securityChallenge)
        val confirmation = proof
        // Both the security challenge and the proof must still be unexpired; a missing proof
        // counts as expired.
        if (!deadlineValid(security.expiresAt) || confirmation?.let { deadlineValid(it.expiresAt) } != true) {
            fail("Время подтверждения истекло. Начните заново.")
            return@exclusively
        }
        // For example, with codeLength 6 the code "012345" passes but "01234a" does not; the PIN
        // must be exactly four digits.
        require(code.length == security.codeLength && code.all(Char::isDigit) &&
            pin.size == 4 && pin.all(Char::isDigit))
        val token = transport.confirmSecurity(security.id, code, String(pin))
        checkActive()
        // The token must be 32 to 256 letters, digits, underscores or hyphens before it is used.
        require(token.matches(Regex("[A-Za-z0-9_-]{32,256}"))) { "Не удалось подтвердить действие" }
        complete(token)
    }

    // Reached from poll when no security step is needed, or from confirm with the returned token.
    private suspend fun complete(securityToken: String) {
        val confirmation = requireNotNull(proof)
        check(deadlineValid(confirmation.expiresAt))
        phase = AccountPhonePhase.SAVING
        try {
            val user = transport.complete(
                proof = confirmation.verificationToken,
                password = String(password),
                securityToken = securityToken,
                changing = changing,
            )
            checkActive()
            acceptResult(user)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The save may still have gone through; the next poll checks the profile.
            checkActive()
            phase = AccountPhonePhase.UNCERTAIN
            notice = "Ответ ещё не получен. Проверяем сохранение номера; повторно подтверждать его сейчас не нужно."
        } finally {
            // Runs on success, error and cancellation alike, so a proof is never reused; an
            // UNCERTAIN save is settled only by reconcileCompletion.
            clearProofs()
        }
    }

    private suspend fun reconcileCompletion() {
        val profile = transport.ownProfile()
        checkActive()
        require(profile.user.id == accountId)
        if (profile.user.phoneVerified) {
            // Both sides are normalized, so a profile showing "+1 (555) 123-4567" matches a
            // requested "+15551234567".
            if (normalizeAccountPhone(profile.contactPhone.orEmpty()) == requestedPhone) {
                acceptResult(profile.user)
            } else {
                notice = "Сохранение номера пока не подтверждено. Обновите состояние через некоторое время."
            }
        } else {
            notice = "Сохранение номера пока не подтверждено. Обновите состояние через некоторое время."
        }
    }

    private fun acceptResult(user: PalUser) {
        checkActive()
        // applyUser is called only for the same account with a verified phone.
        require(user.id == accountId && user.phoneVerified)
        applyUser(user)
        phase = AccountPhonePhase.COMPLETE
        notice = "Номер сохранён. Ваш профиль и переписки остались прежними."
        clearProofs()
        requestedPhone = ""
    }

    fun restart() {
        checkActive()
        // Allowed only from FAILED and while no operation holds the lock; it is not suspending, so
        // it can be called directly.
        check(!operation.isLocked && phase == AccountPhonePhase.FAILED)
        clearProofs()
        challenge = null
        requestedPhone = ""
        phase = AccountPhonePhase.ENTRY
        notice = ""
        failures = 0
    }

    private fun fail(message: String) {
        clearProofs()
        phase = AccountPhonePhase.FAILED
        notice = message
    }

    private fun clearProofs() {
        password.fill('\u0000')
        password = CharArray(0)
        proof = null
        securityChallenge = null
    }

    private fun deadlineValid(value: String): Boolean =
        runCatching { parseVerificationDeadline(value).isAfter(now()) }.getOrDefault(false)

    private fun checkActive() {
        if (closed || !isCurrentAccount()) throw CancellationException("Account phone session changed")
    }

    // Rejects overlapping operations instead of queueing them.
    private suspend fun <T> exclusively(block: suspend () -> T): T {
        checkActive()
        check(operation.tryLock()) { "Дождитесь завершения действия" }
        try {
            return block()
        } finally {
            operation.unlock()
        }
    }

    // Sets closed so a running operation cancels at its next checkActive; it does not release the
    // mutex.
    override fun close() {
        closed = true
        clearProofs()
        challenge = null
        requestedPhone = ""
    }
}

/**
 * Removes spaces, parentheses and hyphens, then requires a plus sign, a nonzero first digit and 8
 * to 15 digits in total; "+44 (20) 7946-0000" becomes "+442079460000", while dots or a leading 00
 * yield null.
 */
fun normalizeAccountPhone(value: String): String? {
    val phone = value.trim().replace(Regex("[ ()-]"), "")
    return phone.takeIf { it.matches(Regex("\\+[1-9][0-9]{7,14}")) }
}

fun safeAccountPhoneProviderUrl(value: String?): String? = runCatching {
    val text = value?.trim() ?: return@runCatching null
    val uri = URI(text)
    val safe = uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null &&
        (uri.port == -1 || uri.port == 443)
    if (safe) uri.toASCIIString() else null
}.getOrNull()
