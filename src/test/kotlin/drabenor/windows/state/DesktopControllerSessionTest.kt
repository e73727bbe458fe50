/*
 * Runs the controller through sign-in scenarios. Each test registers fresh accounts with
 * registerAccount, starts a controller over its own TestVault and polls the controller's snapshot
 * with awaitSnapshot until the expected state appears. The vault and the controller are both
 * closed by use blocks. Because of that, the restart test can reopen the same vault in a second
 * controller and see what the first one stored. Handles and phones get random suffixes, so a run
 * never depends on accounts left on the server by earlier runs.
 */
package drabenor.windows.state

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.BeforeTest
import kotlinx.coroutines.runBlocking

/** Sign-in, accounts and live updates through the controller as Main joins it, against the stand-in. */
class DesktopControllerSessionTest {
    /**
     * Every test is skipped, not failed, when the transport executable is not configured.
     */
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `a person registers with a phone confirmed on the provider's page and is signed in`() = TestVault().use { store ->
        val handle = "rita" + UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(10)
        // The suffix always lies in 1,000,000..9,999,998, because Math.random() stays below 1 and
        // toLong truncates, so exactly seven digits follow +7902.
        val phone = "+7902" + (1_000_000 + (Math.random() * 8_999_999).toLong())
        startedController(store.vault()).use { controller ->
            // The registration dialog's steps; the provider's page is accepted only on port 443, where the stand-in serves it.
            val registration = assertNotNull(controller.registrationSession())
            // The steps keep the dialog's order: load, start the phone check, confirm on the page,
            // poll for the result, then submit the profile, which needs the confirmation that poll
            // picks up.
            runBlocking {
                registration.load()
                registration.start("vk", phone, legalAccepted = true)
                confirmOnPhonePage(assertNotNull(registration.challenge?.actionUrl))
                registration.poll()
                registration.submit(handle, "Рита", "pass-$handle".toCharArray(), "female", legalAccepted = true)
            }
            // The registration notice is the assertion message, so a failure shows what the dialog
            // last reported.
            assertEquals(RegistrationPhase.COMPLETE, registration.phase, registration.notice)
            assertEquals(handle, controller.awaitSnapshot(what = "signed in after registering") { it.session != null }.session?.user?.handle)
        }
    }

    @Test
    fun `signing in is remembered across a restart`() = TestVault().use { store ->
        val account = registerAccount("anna")
        startedController(store.vault()).use { controller ->
            controller.login(account.handle, account.password)
            controller.awaitSnapshot(what = "sign-in") { it.session?.user?.id == account.userId }
        }
        // A second controller over the same vault must restore the session and reconnect live
        // without a new login.
        startedController(store.vault()).use { restarted ->
            val restored = restarted.awaitSnapshot(what = "restored session") { it.session != null && it.liveConnected }
            assertEquals(account.userId, restored.session?.user?.id)
            assertEquals(listOf(account.handle), restored.savedAccounts.map { it.handle })
        }
    }

    @Test
    fun `a wrong password shows the server's message and signs nobody in`() = TestVault().use { store ->
        val account = registerAccount("boris")
        startedController(store.vault()).use { controller ->
            var result: Pair<Boolean, String?>? = null
            // The callback records the ok flag and the message, so the call's own answer can be
            // checked beside the snapshot.
            controller.login(account.handle, "not-${account.password}") { ok, message -> result = ok to message }
            // Waiting for busy to clear means the error read here is the final one of this
            // attempt.
            val shown = controller.awaitSnapshot(what = "login error") { it.errorMessage != null && !it.busy }
            assertEquals("Неверный логин или пароль", shown.errorMessage)
            assertNull(shown.session)
            assertEquals(false to "Неверный логин или пароль", result)
        }
    }

    @Test
    fun `logging out ends the session and forgets the account`() = TestVault().use { store ->
        val account = registerAccount("vera")
        startedController(store.vault()).use { controller ->
            controller.login(account.handle, account.password)
            controller.awaitSnapshot(what = "sign-in") { it.session != null }
            controller.logout()
            val after = controller.awaitSnapshot(what = "logout") { it.session == null && !it.busy }
            assertFalse(after.hasStoredSession)
            // The vault itself no longer holds a token for the user, not just the snapshot.
            assertNull(store.vault().tokenFor(account.userId))
        }
    }

    @Test
    fun `switching between two saved accounts`() = TestVault().use { store ->
        val first = registerAccount("gleb")
        val second = registerAccount("dina")
        startedController(store.vault()).use { controller ->
            controller.login(first.handle, first.password)
            controller.awaitSnapshot(what = "first sign-in") { it.session?.user?.id == first.userId }
            controller.login(second.handle, second.password)
            // A count of two proves the first account stayed saved after the second sign-in.
            controller.awaitSnapshot(what = "second sign-in") { it.session?.user?.id == second.userId && it.savedAccounts.size == 2 }
            controller.switchAccount(first.userId)
            val switched = controller.awaitSnapshot(what = "switch") { it.session?.user?.id == first.userId && !it.busy }
            assertEquals(setOf(first.userId, second.userId), switched.savedAccounts.map { it.userId }.toSet())
        }
    }

    @Test
    fun `a message from another user arrives live`() = TestVault().use { store ->
        val me = registerAccount("egor")
        val other = registerAccount("zoya")
        startedController(store.vault()).use { controller ->
            controller.login(me.handle, me.password)
            controller.awaitSnapshot(what = "live connection") { it.session != null && it.liveConnected }
            withStandInClient { client ->
                val chat = client.directConversation(other.session.token, me.userId)
                // The clientId is built from the chat id, and that chat is new in every run.
                client.sendMessage(other.session.token, chat.id, "Привет из другого окна", clientId = "test-${chat.id}")
            }
            val arrived = controller.awaitSnapshot(what = "live message") { snapshot ->
                snapshot.conversations.any { it.lastMessage?.text == "Привет из другого окна" }
            }
            val chat = arrived.conversations.first { it.lastMessage?.text == "Привет из другого окна" }
            assertEquals(other.userId, chat.lastMessage?.sender?.id)
            // Besides updating the conversation list, the snapshot raises a notification whose
            // preview is the message text.
            assertEquals("Привет из другого окна", arrived.notification?.preview)
        }
    }
}
