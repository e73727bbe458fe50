/*
 * Runs one support-assistant command as a headless process. It checks the environment and storage
 * layout, then reads a size-capped JSON request from standard input. The request is executed
 * through SupportAssistant, with a journal, transport and API client opened in nested use blocks
 * under a 150-second timeout. Every outcome prints exactly one JSON line to standard output, and
 * any failure is mapped to an error code and ends the process with exit status 2.
 */
package drabenor.windows.support

import java.io.File
import java.io.IOException
import java.io.PrintWriter

import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.json.JSONException
import org.json.JSONObject

import drabenor.windows.data.DesktopTransport
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.DrabeNorApiException

object SupportAssistantMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set only after the nested blocks return, so an exception at any earlier step leaves it
        // false and leads to exit status 2.
        var succeeded = false
        val output = try {
            assistantRequire(args.isEmpty() && System.getProperty("java.awt.headless") == "true", "HEADLESS_REQUIRED")
            val home = File(requireNotNull(System.getenv("DRABENOR_SUPPORT_HOME"))).canonicalFile
            val source = File(requireNotNull(System.getenv("DRABENOR_SUPPORT_SOURCE"))).canonicalFile
            // Both paths are compared in canonical form, so the home must resolve to exactly the
            // "assistant" subfolder of the source folder.
            assistantRequire(home == File(source, "assistant").canonicalFile, "INVALID_STORAGE_ROOT")
            assistantRequire(System.getProperty("java.util.prefs.PreferencesFactory") ==
                SupportPreferencesFactory::class.java.name, "ISOLATED_PREFERENCES_REQUIRED")
            // Reading one byte past the limit tells a request of exactly 262144 bytes (accepted)
            // from a larger one without draining the rest of the stream.
            val bytes = System.`in`.readNBytes(256 * 1024 + 1); assistantRequire(bytes.size <= 256 * 1024, "REQUEST_TOO_LARGE")
            // A leading byte order mark is removed so a BOM-prefixed request still parses.
            val request = JSONObject(bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF"))
            assistantRequire(
                request.optString("command") in
                    setOf("status", "inbox", "read", "prepare", "send", "receipt", "discard"),
                "UNKNOWN_COMMAND"
            )
            AssistantFileJournal(home).use { journal ->
                DesktopTransport().use { transport ->
                    runBlocking { withTimeout(150_000) { DrabeNorApiClient(transport.start {}).use { client ->
                        SupportAssistant(
                            AssistantSourceAccounts(File(source, "preferences.dpapi")),
                            AssistantExistingApi(client),
                            journal
                        ).execute(request)
                    } } }
                }
            }.also { succeeded = true }
        } catch (error: Throwable) {
            // Cases are tried in order, so the first matching type decides; for example, a missing
            // environment variable makes requireNotNull throw IllegalArgumentException, which
            // yields INVALID_REQUEST_OR_STATE.
            val code = when (error) {
                is SupportAssistantFailure -> error.code
                is DrabeNorApiException -> when (error.statusCode) {
                    401 -> "SESSION_EXPIRED"; 403 -> "ACCESS_DENIED"; 410 ->
                    "DELIVERY_ALREADY_DELETED"; else -> "API_REQUEST_FAILED"
                }

                is TimeoutCancellationException -> "COMMAND_TIMEOUT"
                is IOException -> "CONNECTION_FAILED"
                is JSONException, is IllegalArgumentException -> "INVALID_REQUEST_OR_STATE"
                else -> "COMMAND_FAILED"
            }
            JSONObject().put("status", "error").put("code", code).also {
                if (error is DrabeNorApiException) it.put("httpStatus", error.statusCode)
            }
        }
        // The writer flushes on println, so the line reaches standard output before exitProcess
        // ends the JVM.
        PrintWriter(System.out, true, Charsets.UTF_8).println(output.toString())
        if (!succeeded) exitProcess(2)
    }
}
