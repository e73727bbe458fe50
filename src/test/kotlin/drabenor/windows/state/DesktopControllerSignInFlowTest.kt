/*
 * Drives two controllers for one account, each over its own vault: the first is signed in, and the
 * second asks it to approve a sign-in, once denied and once approved. The local ask helper keeps
 * the order the flow needs. The second controller requests approval and waits for its outgoing
 * challenge. The first then waits until a challenge with that same id arrives and decides it.
 */
package drabenor.windows.state

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull


/** Sign-in on another device and a session ended elsewhere, through the controller, against the stand-in. */
class DesktopControllerSignInFlowTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `a denied sign-in is shown on the device that asked, and after an approval the new device gets no decided request`() {
        val account = registerAccount("olga")
        TestVault().use { firstStore ->
            TestVault().use { secondStore ->
                signedInController(firstStore, account).use { first ->
                    startedController(secondStore.vault()).use { second ->
                        fun ask(approve: Boolean) {
                            second.requestDeviceApprovalLogin(account.handle)
                            val challenge = second.awaitSnapshot(what = "waiting for approval") { it.outgoingDeviceApproval != null }.outgoingDeviceApproval!!
                            first.awaitSnapshot(what = "approval request") { it.incomingDeviceApproval?.challengeId == challenge.challengeId }
                            first.decideIncomingDeviceApproval(assertNotNull(first.captureIncomingDeviceApproval()), approve)
                        }
                        ask(approve = false)
                        // The denial clears the outgoing request and leaves an error on the device
                        // that asked.
                        val denied = second.awaitSnapshot(what = "denial seen") { it.outgoingDeviceApproval == null && it.errorMessage != null }
                        assertEquals("Вход отклонён на другом устройстве", denied.errorMessage)
                        assertNull(denied.session)

                        ask(approve = true)
                        second.awaitSnapshot(what = "approved sign-in, live") { it.session != null && it.liveConnected }
                        // Both requests were decided: neither comes back to the device that has just signed in.
                        Thread.sleep(1_500)
                        // The pause before this check gives any leftover request time to reach the
                        // newly signed-in device, so null here means none came.
                        assertNull(second.snapshot.incomingDeviceApproval)
                    }
                }
            }
        }
    }
}
