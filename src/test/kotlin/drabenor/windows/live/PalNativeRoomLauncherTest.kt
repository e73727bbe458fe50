/*
 * Launches a room through PalNativeRoomLauncher with a grant whose token carries a user id and a
 * name, and collects every callback in one queue. The test expects, in order, ready, a connected
 * state matching the initial media, the local participant built from the token's claims, then a
 * camera change after setMedia. After close it expects closed, and nothing after that. Any failure
 * callback seen while waiting fails the test at once.
 */
package drabenor.windows.live

import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import org.json.JSONObject
import org.junit.jupiter.api.Test

class PalNativeRoomLauncherTest {
    /**
     * Callbacks may come from other threads; strings mark ready, removal, failure and close, while
     * states and participants go in as objects.
     */
    private val events = LinkedBlockingQueue<Any>()

    @Test
    fun `a room on the stand-in bridge connects with the local participant and closes on leave`() {
        // The bundle stubs/liveroom builds is on the test classpath; the launcher installs and loads it.
        assertTrue(PalNativeRoomLauncher.isRuntimeAvailable())
        // The claims are Base64url without padding and form the middle of the token's three
        // dot-separated parts.
        val claims = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"user-7","name":"Анна"}""".toByteArray())
        val handle = PalNativeRoomLauncher.launch(
            grant = JSONObject()
                .put("endpoint", "wss://rooms.api.example")
                .put("sessionId", "conference-1")
                .put("token", "e30.$claims.c2ln")
                .put("permissions", JSONObject().put("publishAudio", true).put("publishVideo", true)),
            initialMicrophone = true,
            initialCamera = false,
            initialBackgroundAudio = false,
            onReady = { events.put("ready") },
            onState = { events.put(it) },
            onParticipant = { events.put(it) },
            onParticipantRemoved = { events.put("removed $it") },
            onAudio = { events.put(it) },
            onVideo = { events.put(it) },
            onFailure = { events.put("failure $it") },
            onClosed = { events.put("closed") },
        )

        awaitEvent { it == "ready" }
        // The connected state must mirror initialMicrophone = true and initialCamera = false.
        awaitEvent { it is PalNativeRoomState && it.connection == "connected" && it.microphone && !it.camera }
        awaitEvent {
            // Id and name come from the sub and name claims, and the flags follow the initial
            // microphone and camera.
            it == PalNativeRoomParticipant("user-7", "Анна", microphone = true, camera = false, local = true)
        }
        // setMedia returns true while the room is open, and a state with the camera on must
        // follow.
        assertTrue(handle.setMedia(microphone = true, camera = true, backgroundAudio = false))
        awaitEvent { it is PalNativeRoomState && it.camera }

        handle.close()
        awaitEvent { it == "closed" }
        // After closed, setMedia returns false.
        assertFalse(handle.setMedia(microphone = false, camera = false, backgroundAudio = false))
        // Waits 200 ms so that any late callback would reach the queue; the queue must then be
        // empty.
        Thread.sleep(200)
        assertEquals(emptyList(), events.toList())
    }

    /**
     * Takes events until one matches, with a 10-second deadline for the whole wait. Events that do
     * not match are dropped, a failure event fails at once, and a null from poll fails with a
     * message.
     */
    private fun awaitEvent(matches: (Any) -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (true) {
            val event = events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
                ?: fail("no matching room event")
            if (event is String && event.startsWith("failure")) fail(event)
            if (matches(event)) return
        }
    }
}
