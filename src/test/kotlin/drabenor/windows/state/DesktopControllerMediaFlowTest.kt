/*
 * Checks that a message background upload through arkUpload rejects a plain text file. It then
 * confirms through arkObject that the background list stays empty. Both calls are asynchronous, so
 * their callbacks complete CompletableFutures that the test blocks on for up to 30 seconds each.
 * The temporary folder is deleted in finally even when an assertion fails.
 */
package drabenor.windows.state

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.json.JSONArray
import org.json.JSONObject

/** Media uploads through the controller the screens call, against the stand-in. */
class DesktopControllerMediaFlowTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `a text file given as a message background is refused and nothing is added`() {
        val account = registerAccount("fon")
        val folder = createTempDirectory("background").toFile()
        val text = File(folder, "заметка.txt").apply { writeText("не картинка") }
        try {
            TestVault().use { store ->
                signedInController(store, account).use { controller ->
                    val upload = CompletableFuture<Pair<JSONObject?, String?>>()
                    // The upload goes to the same path that the list is read from below, so the
                    // refusal and the empty list concern the same collection.
                    controller.arkUpload("/api/v1/me/message-backgrounds", text) { value, error -> upload.complete(value to error) }
                    val (value, error) = upload.get(30, TimeUnit.SECONDS)
                    assertNull(value)
                    // The refusal comes back as a null value together with this exact error text.
                    assertEquals("Нужно изображение", error)
                    val list = CompletableFuture<JSONArray?>()
                    // A missing reply or missing items array completes the future with null, and
                    // then the assertion below fails instead of passing.
                    controller.arkObject("/api/v1/me/message-backgrounds") { reply, _ -> list.complete(reply?.optJSONArray("items")) }
                    assertEquals(0, list.get(30, TimeUnit.SECONDS)?.length())
                }
            }
        } finally {
            folder.deleteRecursively()
        }
    }
}
