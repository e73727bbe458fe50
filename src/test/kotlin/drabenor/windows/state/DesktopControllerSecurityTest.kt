/*
 * Covers device sign-in approval, phone change, account security with a backup e-mail and PIN,
 * password change and device sessions through DesktopController. Each test mixes controller calls,
 * whose callbacks set local variables checked with awaitSnapshot, with direct client calls made
 * through withStandInClient. statusWith probes a token with a me call and reports its HTTP status,
 * which shows whether a session is still valid.
 */
package drabenor.windows.state

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalAccountSecurityStatus
import drabenor.windows.model.PalDeviceSession
import drabenor.windows.model.PalPublicProfile

/** Device sign-in, account security and device sessions through the controller, against the stand-in. */
class DesktopControllerSecurityTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /** Status code of a call made with [token] (200 when it succeeds). */
    private fun statusWith(token: String): Int = withStandInClient { client ->
        runCatching { client.me(token) }.fold({ 200 }, { (it as? DrabeNorApiException)?.statusCode ?: -1 })
    }

    @Test
    fun `a new device signs in when the signed-in device approves it`() {
        val account = registerAccount("yana")
        TestVault().use { firstStore ->
            TestVault().use { secondStore ->
                signedInController(firstStore, account).use { first ->
                    startedController(secondStore.vault()).use { second ->
                        second.requestDeviceApprovalLogin(account.handle)
                        second.awaitSnapshot(what = "waiting for approval") { it.outgoingDeviceApproval != null }
                        // The request has to reach the first device before it can be captured and
                        // decided.
                        first.awaitSnapshot(what = "approval request") { it.incomingDeviceApproval != null }
                        first.decideIncomingDeviceApproval(assertNotNull(first.captureIncomingDeviceApproval()), approve = true)
                        val signedIn = second.awaitSnapshot(what = "approved sign-in") { it.session != null }
                        assertEquals(account.userId, signedIn.session?.user?.id)
                        // After approval, the second vault holds exactly one stored account, and
                        // it belongs to the same user.
                        assertEquals(account.userId, secondStore.vault().accountSummaries().single().userId)
                    }
                }
            }
        }
    }

    @Test
    fun `a changed phone number is confirmed on the provider's page and shows in the own profile`() {
        val account = registerAccount("yeva")
        // Seven digits are always added, since the random part stays between 1,000,000 and
        // 9,999,998. The number changes from run to run.
        val phone = "+7901" + (1_000_000 + (Math.random() * 8_999_999).toLong())
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                // The program accepts the provider's page only on port 443, where the stand-in serves it when it can.
                val link = assertNotNull(controller.accountPhoneLink())
                assertTrue(link.changing)
                // load, start, confirmation on the provider's page and poll run in this order
                // inside one blocking coroutine. poll runs only after the page has been confirmed.
                runBlocking {
                    link.load()
                    link.start("vk", phone, account.password.toCharArray(), consent = true)
                    confirmOnPhonePage(assertNotNull(link.challenge?.actionUrl))
                    link.poll()
                }
                // The notice is the failure message, so a phase other than COMPLETE shows why.
                assertEquals(AccountPhonePhase.COMPLETE, link.phase, link.notice)
                // What Settings' phone row shows.
                var shown: PalPublicProfile? = null
                controller.publicProfile(account.session.user) { profile, _ -> shown = profile }
                controller.awaitSnapshot(what = "own profile") { shown != null }
                // The own public profile must report the new number as its contact phone.
                assertEquals(phone, shown?.contactPhone)
            }
        }
    }

    @Test
    fun `security set up with a backup e-mail and PIN guards a protected action`() {
        val account = registerAccount("yulia")
        val email = "${account.handle}@backup.example"
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                var setup: PalAccountSecurityChallenge? = null
                controller.startAccountSecuritySetup(email, account.password) { challenge, _ -> setup = challenge }
                controller.awaitSnapshot(what = "setup code sent") { setup != null }
                var confirmed: Boolean? = null
                // The code comes from the mail the server sent to the backup address, and the same
                // PIN is used again for the protected action below.
                controller.confirmAccountSecuritySetup(setup!!.id, standInMailCode(email), "2580") { ok, _ -> confirmed = ok }
                controller.awaitSnapshot(what = "setup confirmed") { confirmed != null }
                assertEquals(true, confirmed)

                var action: PalAccountSecurityChallenge? = null
                controller.startProtectedAction("security_settings", account.password) { challenge, _ -> action = challenge }
                controller.awaitSnapshot(what = "action code sent") { action != null }
                // Once security is set up, the protected action must require confirmation.
                assertTrue(action!!.required)
                var token: String? = null
                // Confirming gives a token, and disableAccountSecurity below needs it together
                // with the password.
                controller.confirmProtectedAction(action!!.id, standInMailCode(email), "2580") { value, _ -> token = value }
                controller.awaitSnapshot(what = "action confirmed") { token != null }

                var disabled: Boolean? = null
                controller.disableAccountSecurity(account.password, token!!) { ok, _ -> disabled = ok }
                controller.awaitSnapshot(what = "security disabled") { disabled != null }
                var status: PalAccountSecurityStatus? = null
                controller.loadAccountSecurity { value, _ -> status = value }
                controller.awaitSnapshot(what = "security status") { status != null }
                // Disabling must succeed, and the status reloaded afterwards must no longer be
                // configured.
                assertEquals(true to false, disabled to status!!.configured)
            }
        }
    }

    @Test
    fun `changing the password ends the other sessions`() {
        val account = registerAccount("zlata")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                var changed: Pair<Boolean, String?>? = null
                // changed starts as null, so the wait stops on any answer and the assertion then
                // requires success with no message.
                controller.changePassword(account.password, "new-${account.password}", "") { ok, message -> changed = ok to message }
                controller.awaitSnapshot(what = "password changed") { changed != null }
                assertEquals(true to null, changed)
                // The token from registration belongs to another session, and the change must end
                // it with a 401.
                assertEquals(401, statusWith(account.session.token))
                // Signing in again with the new password must reach the same user.
                val again = withStandInClient { client -> client.login(account.handle, "new-${account.password}") }
                assertEquals(account.userId, again.user.id)
            }
        }
    }

    @Test
    fun `the device list shows the other session, which can be ended`() {
        val account = registerAccount("ilya")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                var sessions: List<PalDeviceSession>? = null
                controller.loadDeviceSessions { value, _ -> sessions = value }
                controller.awaitSnapshot(what = "device sessions") { sessions != null }
                // Exactly two sessions are expected, the controller's own and the one from
                // registration, and only one is current.
                assertEquals(listOf(false, true), sessions!!.map { it.current }.sorted())
                var revoked: Boolean? = null
                // The session that is not current is revoked.
                controller.revokeDeviceSession(sessions!!.first { !it.current }.id) { ok, _ -> revoked = ok }
                controller.awaitSnapshot(what = "session ended") { revoked != null }
                assertEquals(true, revoked)
                // The revoked session is the one created at registration, so its token now gets a
                // 401 while the controller's own token still gets 200.
                assertEquals(401, statusWith(account.session.token))
                assertEquals(200, statusWith(controller.snapshot.session!!.token))
            }
        }
    }
}
