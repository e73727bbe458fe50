/*
 * Drives a password-protected account action through callbacks: start requests a security
 * challenge, askForCode collects a code and PIN when one is required, confirm exchanges them for a
 * token, and ready receives it. Local flags per run make start's and askForCode's callbacks act at
 * most once and let only one of ready or showError fire; after that, or once isCurrent turns
 * false, every later callback is ignored.
 */
package drabenor.windows.state

import drabenor.windows.model.PalAccountSecurityChallenge

class ProtectedAccountAction(
    private val isCurrent: () -> Boolean,
    private val start: (String, String, (PalAccountSecurityChallenge?, String?) -> Unit) -> Unit,
    private val confirm: (String, String, String, (String?, String?) -> Unit) -> Unit,
    private val askForCode: (PalAccountSecurityChallenge, (String, String) -> Unit) -> Unit,
    private val showError: (String) -> Unit
) {
    fun run(action: String, password: String, ready: (String) -> Unit) {
        var started = false
        var submitted = false
        var finished = false
        fun current() = !finished && isCurrent()
        fun fail(message: String) {
            if (current()) {
                finished = true
                showError(message)
            }
        }
        fun complete(token: String) {
            if (current()) {
                finished = true
                ready(token)
            }
        }
        if (!current()) return
        start(action, password) { challenge, error ->
            if (!current() || started) return@start
            started = true
            if (challenge == null) {
                fail(error ?: "Не удалось подтвердить действие")
                return@start
            }
            // A challenge for another action, or a required one without an id to confirm, is
            // rejected.
            if (
                challenge.action != action ||
                    (challenge.required && challenge.id.isBlank())
            ) {
                fail("Не удалось подтвердить действие. Повторите попытку.")
                return@start
            }
            if (!challenge.required) {
                // No code is required, so ready receives an empty token.
                complete("")
                return@start
            }
            askForCode(challenge) { code, pin ->
                if (!current() || submitted) return@askForCode
                submitted = true
                confirm(challenge.id, code, pin) { token, confirmationError ->
                    if (!current()) return@confirm
                    if (token.isNullOrBlank()) {
                        fail(confirmationError ?: "Код не подтверждён")
                        return@confirm
                    }
                    complete(token)
                }
            }
        }
    }
}
