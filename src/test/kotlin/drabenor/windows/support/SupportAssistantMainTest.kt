package drabenor.windows.support

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.json.JSONObject

/** SupportAssistantMain as the agent runs it: a child JVM, one JSON request on stdin, one JSON line out. */
class SupportAssistantMainTest {
    private val source = Files.createTempDirectory("support-source").toFile()

    @AfterTest
    fun cleanUp() {
        source.deleteRecursively()
    }

    private class Answer(val exitCode: Int, val line: JSONObject)

    private fun assistant(request: String): Answer {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java,
            "-Djava.awt.headless=true",
            "-Djava.util.prefs.PreferencesFactory=${SupportPreferencesFactory::class.java.name}",
            "-cp", System.getProperty("java.class.path"),
            SupportAssistantMain::class.java.name,
        ).apply {
            environment()["DRABENOR_SUPPORT_SOURCE"] = source.path
            environment()["DRABENOR_SUPPORT_HOME"] = File(source, "assistant").path
            redirectError(ProcessBuilder.Redirect.DISCARD)
        }.start()
        process.outputStream.use { it.write(request.toByteArray(Charsets.UTF_8)) }
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor(60, TimeUnit.SECONDS)) { "assistant did not finish" }
        return Answer(process.exitValue(), JSONObject(output.trim()))
    }

    @Test
    fun `malformed JSON gets its error line and exit code 2`() {
        val answer = assistant("""{"command":"status",""")
        assertEquals(2, answer.exitCode)
        assertEquals(mapOf("status" to "error", "code" to "INVALID_REQUEST_OR_STATE"), answer.line.toMap())
    }
}
