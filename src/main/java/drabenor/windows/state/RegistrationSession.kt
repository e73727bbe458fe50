/*
 * Runs phone-verified account registration as a state machine over RegistrationPhase: start opens
 * a provider challenge, poll moves it to PROFILE once a usable confirmation arrives, and submit
 * registers with that confirmation and passes the session to acceptSession. Suspending operations
 * go through exclusively, which refuses to run while another holds the mutex. revision is a
 * generation counter: results are checked against the value captured before the transport call, so
 * restart, close or a changed context makes a late result throw CancellationException instead of
 * changing state. Mobile ID challenges and retry deadlines are kept per phone across restarts.
 */
package drabenor.windows.state

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.MobileIdStep
import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalSession
import drabenor.windows.model.PhoneProviderRegistrationAvailability
import drabenor.windows.model.PhoneVerificationPhase
import drabenor.windows.model.RegistrationPhoneProvider
import drabenor.windows.model.RegistrationVerifiedContact
import drabenor.windows.model.isMobileIdProvider
import drabenor.windows.model.mobileIdStepNotice
import drabenor.windows.model.parseVerificationDeadline
import drabenor.windows.model.phoneProviderRegistrationAvailability
import drabenor.windows.model.phoneVerificationFailureMessage
import drabenor.windows.model.phoneVerificationPollDelayMillis
import drabenor.windows.model.phoneVerificationRetryLabel
import drabenor.windows.model.phoneVerificationRetryNotice
import drabenor.windows.model.phoneVerificationRetrySeconds
import drabenor.windows.model.phoneVerificationStatusFailureResult
import drabenor.windows.model.validMobileIdCode
import drabenor.windows.model.canAcceptRegistrationContactResult
import drabenor.windows.model.canSubmitRegistrationProfile
import drabenor.windows.model.isRegistrationConfirmationUsable

fun validRegistrationHandle(value: String): Boolean {
    val handle = value.trim().removePrefix("@")
    return Regex("[A-Za-z0-9_.-]{3,32}").matches(handle)
}

/**
 * now supplies the clock for every deadline and expiry check.
 */
internal class RegistrationSession(
    private val transport: RegistrationTransport,
    private val isCurrentContext: () -> Boolean,
    private val acceptSession: (PalSession) -> Unit,
    private val now: () -> Instant = { Instant.now() }
) : AutoCloseable {
    private val operation = Mutex()
    private var closed = false
    // Bumped by start, restart and close; checkActive drops results tagged with an older value.
    private var revision = 0
    // Set only by a VERIFIED poll and cleared by fail, restart, uncertain, close and after a
    // returned session.
    private var proof: RegistrationVerifiedContact? = null
    private var verifiedPhone: String? = null
    private var activePhone = ""
    private var activeProvider = ""
    // Mobile ID retry deadline and the phone it applies to; retrySeconds reports a wait only for
    // that phone.
    private var retryPhone = ""
    private var retryAvailableAt: String? = null
    // Survives restart so start can resume a live challenge for the same phone instead of opening
    // another.
    private var pendingMobileId: Pair<String, PalPhoneVerificationChallenge>? = null

    var phase = RegistrationPhase.CONTACT; private set
    var capabilities = PalPhoneVerificationCapabilities(); private set
    var challenge: PalPhoneVerificationChallenge? = null; private set
    var notice = ""; private set
    var failures = 0; private set
    var mobileIdStep: MobileIdStep? = null; private set

    // Derived from failures, which poll resets to 0 after each successful status response.
    val pollDelayMillis: Long get() = phoneVerificationPollDelayMillis(failures)
    val verifiedContact: String get() = proof?.maskedContact.orEmpty()

    // Returns 0 for non-Mobile ID providers, for a phone other than retryPhone, or while a
    // still-valid pending challenge exists for that phone because start resumes it; otherwise the
    // seconds left until retryAvailableAt.
    fun retrySeconds(provider: String, phone: String): Long {
        val normalized = normalizeAccountPhone(phone)
        if (!isMobileIdProvider(provider) || normalized != retryPhone) return 0
        val pending = pendingMobileId
        if (pending != null && pending.first == normalized && deadlineValid(pending.second.expiresAt)) return 0
        return phoneVerificationRetrySeconds(retryAvailableAt, now().toEpochMilli())
    }
    val retryRemainingSeconds: Long get() = retrySeconds(activeProvider, activePhone)
    // Only providers reported READY for the current capabilities.
    val providers get() = RegistrationPhoneProvider.entries.filter {
        phoneProviderRegistrationAvailability(it, capabilities, false, false) == PhoneProviderRegistrationAvailability.READY
    }

    // Captures revision without bumping it, so a restart during the request discards the result.
    suspend fun load() = exclusively {
        val version = revision
        val result = transport.capabilities()
        checkActive(version)
        capabilities = result
    }

    suspend fun start(provider: String, phone: String, legalAccepted: Boolean) = exclusively {
        // Only from CONTACT, with terms accepted and a listed provider; an unparseable phone
        // throws with a message.
        check(phase == RegistrationPhase.CONTACT)
        require(legalAccepted && providers.any { it.id == provider })
        val normalized = requireNotNull(normalizeAccountPhone(phone)) { "Проверьте номер телефона" }
        // Bumping first invalidates any earlier in-flight result before old state is cleared.
        val version = ++revision
        proof = null; verifiedPhone = null; challenge = null
        mobileIdStep = null
        activePhone = normalized; activeProvider = provider
        // A pending Mobile ID challenge for the same phone with an unexpired deadline is resumed
        // without a network call.
        val pending = pendingMobileId?.takeIf {
            isMobileIdProvider(provider) && it.first == normalized && deadlineValid(it.second.expiresAt)
        }
        if (pending != null) {
            challenge = pending.second; phase = RegistrationPhase.PROVIDER
            failures = 0; notice = "Ждём подтверждения номера."
            return@exclusively
        }
        // A nonzero remaining wait aborts with a retry label before the provider is called.
        retrySeconds(provider, normalized).takeIf { it != 0L }?.let { error(phoneVerificationRetryLabel(it)) }
        val result = transport.start(provider, normalized)
        checkActive(version)
        // Mobile ID may omit the action URL; other providers need one accepted by
        // safeAccountPhoneProviderUrl.
        val urlOk = safeAccountPhoneProviderUrl(result.actionUrl) != null ||
            (isMobileIdProvider(provider) && result.actionUrl.isNullOrBlank())
        // Any mismatch throws IllegalArgumentException and leaves phase at CONTACT.
        require(
            result.method == provider &&
                result.id.isNotBlank() &&
                result.verificationMode == "poll" &&
                urlOk &&
                deadlineValid(result.expiresAt)
        ) { "Не удалось подготовить подтверждение номера" }
        challenge = result; phase = RegistrationPhase.PROVIDER; failures = 0
        if (isMobileIdProvider(provider)) pendingMobileId = normalized to result
        if (isMobileIdProvider(provider)) mobileIdStep = MobileIdStep.PUSH
        notice = if (isMobileIdProvider(provider)) mobileIdStepNotice(mobileIdStep)
            else "Подтвердите номер в открывшемся сервисе. Продолжение появится здесь автоматически."
    }

    suspend fun poll() = exclusively {
        // In PROFILE, polling only re-checks that the proof is still usable.
        if (phase == RegistrationPhase.PROFILE) { checkProofExpiry(); return@exclusively }
        if (phase != RegistrationPhase.PROVIDER) return@exclusively
        val current = requireNotNull(challenge)
        // An expired challenge goes to FAILED without querying status.
        if (!deadlineValid(current.expiresAt)) { fail("Время подтверждения истекло. Подтвердите номер ещё раз."); return@exclusively }
        val version = revision
        val result = try {
            transport.status(current.id).also { checkActive(version) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Checked first so an error from a stale request changes nothing.
            checkActive(version)
            phoneVerificationStatusFailureResult(failure)?.let { fail(phoneVerificationFailureMessage(it)) }
                ?: run { failures++; notice = phoneVerificationRetryNotice(failure) }
            return@exclusively
        }
        failures = 0
        // The retry deadline is remembered for the active phone even while the poll is still
        // pending.
        if (isMobileIdProvider(current.method) && result.retryAvailableAt != null) {
            retryPhone = activePhone; retryAvailableAt = result.retryAvailableAt
        }
        // PENDING only updates the notice, VERIFIED reaches PROFILE only with a confirmation
        // usable now, and every other phase goes to FAILED.
        when (result.phase) {
            PhoneVerificationPhase.PENDING -> if (isMobileIdProvider(current.method)) {
                // A missing step keeps the previous one.
                val step = result.mobileIdStep ?: mobileIdStep
                mobileIdStep = step
                notice = if (result.mobileIdCodeError) "Неверный код. Проверьте SMS." else mobileIdStepNotice(step)
            } else notice = "Подтвердите номер в открывшемся сервисе. Продолжение появится здесь автоматически."
            PhoneVerificationPhase.VERIFIED -> {
                val confirmation = result.confirmation
                if (confirmation == null || !isRegistrationConfirmationUsable(confirmation, now().toEpochMilli())) {
                    fail("Подтверждение истекло. Подтвердите номер ещё раз.")
                } else {
                    proof = RegistrationVerifiedContact(current.method, current.maskedPhone, confirmation)
                    verifiedPhone = activePhone
                    // Success consumes the Mobile ID challenge and clears the retry wait, so the
                    // next start for this phone asks the provider again.
                    if (isMobileIdProvider(current.method)) {
                        pendingMobileId = null
                        retryPhone = ""
                        retryAvailableAt = null
                    }
                    phase = RegistrationPhase.PROFILE
                    notice = "Номер подтверждён. Заполните свой профиль."
                }
            }
            else -> fail(phoneVerificationFailureMessage(result))
        }
    }

    suspend fun submitMobileIdCode(code: String) = exclusively {
        // Valid only while a Mobile ID challenge awaits the SMS code; an accepted code moves the
        // step to WAITING for poll to advance, a rejected one leaves it at SMS.
        check(phase == RegistrationPhase.PROVIDER && mobileIdStep == MobileIdStep.SMS)
        require(validMobileIdCode(code)) { "Введите код из SMS" }
        val current = requireNotNull(challenge)
        require(isMobileIdProvider(current.method) && deadlineValid(current.expiresAt))
        val version = revision
        val accepted = transport.submitMobileIdCode(current.id, code)
        checkActive(version)
        if (accepted) mobileIdStep = MobileIdStep.WAITING
        notice = if (accepted) "Проверяем код…" else "Неверный код. Проверьте SMS."
    }

    // False while any operation holds the lock; the handle must pass both
    // canSubmitRegistrationProfile and validRegistrationHandle, and passwords over 256 characters
    // are refused.
    fun canSubmit(handle: String, name: String, password: String, gender: String, legalAccepted: Boolean) =
        !closed && isCurrentContext() && phase == RegistrationPhase.PROFILE && !operation.isLocked && canSubmitRegistrationProfile(
            proof, handle, name, password, gender, legalAccepted, false, verifiedPhone, activePhone, now().toEpochMilli()
        ) && validRegistrationHandle(handle) && password.length <= 256

    // Non-suspending expiry check, skipped while an operation runs so it cannot change phase under
    // a submit; a stale session throws CancellationException.
    fun refreshProofExpiry() {
        checkActive(revision)
        if (phase == RegistrationPhase.PROFILE && !operation.isLocked) checkProofExpiry()
    }

    suspend fun submit(handle: String, name: String, password: CharArray, gender: String, legalAccepted: Boolean) {
        // Validated before locking; exclusively still throws if another operation started in
        // between.
        require(canSubmit(handle, name, String(password), gender, legalAccepted)) { "Проверьте заполнение профиля и подтверждение номера" }
        exclusively {
            val version = revision
            val confirmation = requireNotNull(proof).confirmation
            // Set before the request so restart is refused while it is in flight.
            phase = RegistrationPhase.SUBMITTING
            val session = try {
                transport.register(handle.trim().removePrefix("@"), name.trim(), String(password), gender, confirmation.verificationToken)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                checkActive(version)
                // These codes mean the server rejected the input, so the user returns to PROFILE
                // with the proof re-checked; any other error leaves it unknown whether the account
                // exists, so the session goes UNCERTAIN.
                if (failure is DrabeNorApiException && failure.statusCode in setOf(400, 409, 422, 428, 429)) {
                    phase = RegistrationPhase.PROFILE
                    notice = when (failure.statusCode) {
                        409 -> "Этот ID или номер уже используется, либо условия обновились. " +
                            "Проверьте данные; для своего аккаунта выберите вход."
                        428 -> "Подтвердите номер и примите актуальные условия регистрации."
                        429 -> "Слишком много попыток. Подождите немного перед повтором."
                        else -> "Проверьте ID, имя и пароль. Возможно, номер нужно подтвердить повторно."
                    }
                    checkProofExpiry()
                } else {
                    uncertain()
                }
                return@exclusively
            }
            // checkActive throws only CancellationException, so only that case is caught.
            try {
                checkActive(version)
            } catch (failure: CancellationException) {
                // The created session is not accepted; it is released even while the caller is cancelled.
                withContext(NonCancellable) { transport.revoke(session) }
                throw failure
            }
            // The session needs a token, a user id, a verified phone and the requested handle
            // ignoring case; a failure here or in acceptSession revokes it and leaves the outcome
            // UNCERTAIN.
            try {
                require(session.token.isNotBlank() && session.user.id.isNotBlank() &&
                    session.user.phoneVerified &&
                    session.user.handle.equals(handle.trim().removePrefix("@"), true))
                acceptSession(session)
                phase = RegistrationPhase.COMPLETE
                notice = "Профиль создан."
            } catch (failure: Exception) {
                withContext(NonCancellable) { transport.revoke(session) }
                uncertain()
            }
            // Drops the one-time confirmation once a session was returned, whether it was accepted
            // or revoked.
            proof = null; verifiedPhone = null; challenge = null
        }
    }

    // Refused during an operation or once submission started or ended; pendingMobileId and the
    // retry deadline survive so a new start for the same phone resumes or waits.
    fun restart() {
        checkActive(revision)
        check(!operation.isLocked && phase !in setOf(
            RegistrationPhase.SUBMITTING, RegistrationPhase.COMPLETE, RegistrationPhase.UNCERTAIN
        ))
        revision++
        proof = null; verifiedPhone = null; challenge = null
        mobileIdStep = null
        phase = RegistrationPhase.CONTACT; notice = ""; failures = 0
    }

    // Used when the server may have created the account; this phase blocks restart, leaving
    // sign-in as the way on.
    private fun uncertain() {
        proof = null; verifiedPhone = null; challenge = null; phase = RegistrationPhase.UNCERTAIN
        notice = "Ответ о создании профиля не получен. Попробуйте войти с указанным ID и паролем. " +
            "Повторно создавать аккаунт сейчас не нужно."
    }

    private fun checkProofExpiry() {
        val current = proof
        if (current == null || !isRegistrationConfirmationUsable(
                current.confirmation,
                now().toEpochMilli()
            )
        ) {
            fail("Подтверждение номера истекло. Введённые данные профиля сохранены в этом окне; подтвердите номер ещё раз.")
        }
    }

    private fun fail(message: String) {
        // A failed Mobile ID attempt drops the pending challenge so the next start asks the
        // provider again.
        if (isMobileIdProvider(activeProvider)) pendingMobileId = null
        proof = null; verifiedPhone = null; challenge = null; phase = RegistrationPhase.FAILED; notice = message
    }
    // A missing or unparseable deadline counts as expired.
    private fun deadlineValid(value: String?) = runCatching { parseVerificationDeadline(requireNotNull(value)).isAfter(now()) }.getOrDefault(false)

    private fun checkActive(version: Int) {
        // Throws when canAcceptRegistrationContactResult rejects the captured version against the
        // current revision and whether the session is open and current.
        if (!canAcceptRegistrationContactResult(version, revision, !closed && isCurrentContext())) {
            throw CancellationException("Registration window changed")
        }
    }

    // Rejects, rather than queues, an operation while another one is running.
    private suspend fun exclusively(block: suspend () -> Unit) {
        // A closed or stale session fails with CancellationException before the lock is tried.
        checkActive(revision)
        check(operation.tryLock()) { "Дождитесь завершения действия" }
        try { block() } finally { operation.unlock() }
    }

    // Bumps revision so in-flight operations discard their results and clears all Mobile ID retry
    // state; phase is left unchanged.
    override fun close() {
        closed = true
        revision++
        proof = null; verifiedPhone = null; challenge = null
        pendingMobileId = null
        retryPhone = ""
        retryAvailableAt = null
    }
}
