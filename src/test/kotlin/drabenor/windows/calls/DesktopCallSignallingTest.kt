/*
 * Runs two signed-in controllers against the live socket and checks two calls: one rejected, and
 * one accepted that connects through a loopback TURN relay. Before any call, pastReleaseProof
 * asserts that preparing a signal without a signed release fails. It then swaps in a call manager
 * built with the given ICE servers and a pass-through prepareSignal. Helper processes the tests
 * start are kept in started and destroyed after each test.
 */
package drabenor.windows.calls

import java.io.File
import java.net.DatagramSocket
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeTrue

import drabenor.windows.model.PalIceServer
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TestAccount
import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController

/**
 * One-to-one calls between two people, signalled through the stand-in's live socket. Every call
 * signal and the ICE servers need a proof from an installed, signed Windows release; that step
 * stays in force (checked first), and the managers here are the controller's own, built by
 * createCallManager after it: signals go out unproven, ICE names a loopback TURN relay (Debian's
 * coturn; the manager's policy is relay only), sound goes to a null PulseAudio sink.
 */
class DesktopCallSignallingTest {
    private val started = mutableListOf<Process>()

    @BeforeTest
    fun standIn() = assumeStandIn()

    @AfterTest
    fun stopHelpers() {
        // Each helper gets up to 5 s to exit after destroy, so the next test does not meet a
        // leftover relay or sound daemon.
        started.forEach { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
    }

    /** Replaces the controller's manager with one built past the release proof step, which is checked to be in force first. */
    private fun DesktopController.pastReleaseProof(iceServers: List<PalIceServer>) {
        val client = api!!
        val signedIn = session!!
        // This check comes first: if a signal could be proven here, the release proof step would
        // not be in force and the test fails.
        assertFails("a call signal got a release proof without a signed release") {
            runBlocking { client.prepareSignal(signedIn.token, JSONObject().put("type", "call.invite")) }
        }
        // prepareSignal = { it } sends each signal exactly as given.
        val manager = createCallManager(client, signedIn, loadIceServers = { iceServers }, prepareSignal = { it })
        // The swap happens on the event thread and closes the manager it replaces.
        SwingUtilities.invokeAndWait {
            callManager?.close()
            callManager = manager
        }
    }

    private fun call(first: DesktopController, second: DesktopController, secondAccount: TestAccount): String {
        // The call is audio only. The call id is read from the callee's incoming state, after the
        // caller has reached RINGING.
        first.startProfileCall(secondAccount.session.user, video = false)
        first.awaitSnapshot(what = "ringing") { it.call.state?.phase == DesktopCallPhase.RINGING }
        return second.awaitSnapshot(what = "incoming call") { it.call.state?.phase == DesktopCallPhase.INCOMING }.call.state!!.callId
    }

    @Test
    fun `a rejected call ends on both sides`() {
        val anna = registerAccount("vera")
        val boris = registerAccount("gleb")
        // The nested use blocks close the controllers first and the vaults last, in reverse order
        // of opening.
        TestVault().use { annaStore ->
            TestVault().use { borisStore ->
                signedInController(annaStore, anna).use { first ->
                    signedInController(borisStore, boris).use { second ->
                        first.pastReleaseProof(emptyList())
                        second.pastReleaseProof(emptyList())
                        val callId = call(first, second, boris)
                        second.rejectIncomingCall(callId)
                        second.awaitSnapshot(what = "call gone on the callee's side") { it.call.state == null }
                        val ended = first.awaitSnapshot(what = "call ended for the caller") { it.call.state == null }
                        // The caller learns of the rejection only through the error text of the
                        // ended call.
                        assertEquals("Собеседник отклонил звонок", ended.call.error)
                    }
                }
            }
        }
    }

    @Test
    fun `an accepted call connects through the relay and both sides hang up`() {
        val turn = startTurnRelay()
        startSoundServer()
        val anna = registerAccount("rita")
        val boris = registerAccount("stas")
        TestVault().use { annaStore ->
            TestVault().use { borisStore ->
                signedInController(annaStore, anna).use { first ->
                    signedInController(borisStore, boris).use { second ->
                        first.pastReleaseProof(listOf(turn))
                        second.pastReleaseProof(listOf(turn))
                        val callId = call(first, second, boris)
                        second.acceptIncomingCall(callId)
                        // Both waits share the connected predicate, and each is allowed 60 s to
                        // get through the relay.
                        val connected = { s: drabenor.windows.state.DesktopSnapshot -> s.call.state?.phase == DesktopCallPhase.CONNECTED }
                        second.awaitSnapshot(60_000, "callee connected", connected)
                        first.awaitSnapshot(60_000, "caller connected", connected)
                        first.hangUpCall()
                        // When the caller hangs up, the call ends with no error on the caller's
                        // side.
                        assertNull(first.awaitSnapshot(what = "caller hung up") { it.call.state == null }.call.error)
                        second.awaitSnapshot(what = "callee saw the end") { it.call.state == null }
                    }
                }
            }
        }
    }

    /** Debian's coturn on loopback, long-term credentials, relaying between loopback peers. */
    private fun startTurnRelay(): PalIceServer {
        val binary = File("/usr/bin/turnserver")
        assumeTrue(binary.canExecute(), "coturn not installed (.ci/run installs it)")
        // Binding port 0 lets the OS pick a free UDP port, and the socket is closed right away so
        // turnserver can listen on it.
        val port = DatagramSocket(0).use { it.localPort }
        // Listens and relays on loopback only, without TLS or DTLS, using long-term credentials
        // and relay ports 49160 to 49260. --allow-loopback-peers lets it relay between the two
        // local callers.
        val relay = ProcessBuilder(
            binary.path, "-n", "--no-cli", "--no-tls", "--no-dtls", "--listening-ip=127.0.0.1", "--relay-ip=127.0.0.1",
            "--listening-port=$port", "--min-port=49160", "--max-port=49260", "--lt-cred-mech", "--user=pal:relay-secret",
            "--realm=standin", "--allow-loopback-peers", "--log-file=stdout",
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        started += relay
        // Half a second gives a failing start, such as a taken port, time to exit, so the check
        // below reports it.
        Thread.sleep(500)
        check(relay.isAlive) { "turnserver exited with ${relay.exitValue()}" }
        // The URL names the chosen port over UDP, with the same user name and password given to
        // turnserver.
        return PalIceServer(listOf("turn:127.0.0.1:$port?transport=udp"), "pal", "relay-secret")
    }

    /** WebRTC's audio module needs a sound server: PulseAudio's system daemon with a null sink (its socket is the one libpulse tries by default). */
    private fun startSoundServer() {
        // An already running daemon is reused; its socket file is what this check looks for.
        if (File("/var/run/pulse/native").exists()) return
        val binary = File("/usr/bin/pulseaudio")
        // System mode needs root, so on other accounts the test is skipped rather than failed.
        assumeTrue(binary.canExecute() && System.getProperty("user.name") == "root", "no PulseAudio system daemon can be started here")
        val sound = ProcessBuilder(
            binary.path, "--system", "--daemonize=no", "--disallow-exit", "--exit-idle-time=-1", "-n",
            "--load=module-null-sink", "--load=module-native-protocol-unix auth-anonymous=1",
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        started += sound
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s, in 100 ms steps, for the socket to appear.
        while (!File("/var/run/pulse/native").exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        check(sound.isAlive) { "pulseaudio exited with ${sound.exitValue()}" }
    }
}
