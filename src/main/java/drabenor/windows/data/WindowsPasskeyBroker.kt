/*
 * Bridges passkey creation and assertion requests to a separate helper executable.
 * createCredential and getCredential parse the server's options JSON, turn them into an ordered
 * list of text lines, and pass them to invokeHelper, which writes the lines to the child's stdin
 * and reads a status line and a payload line back. locateHelper finds the helper through a system
 * property or fixed paths, and otherwise extracts a copy from the classpath into a per-user cache.
 * Both operations need a displayable AWT component, whose native window handle is read on the
 * caller's thread before the work moves to the IO dispatcher.
 */
package drabenor.windows.data

import com.sun.jna.Native
import com.sun.jna.Pointer

import java.awt.Component
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Adapter to the bundled WebAuthn helper executable. Each call runs a one-shot
 * child process and exchanges base64-encoded, newline-separated fields over its
 * standard streams.
 */
internal class WindowsPasskeyBroker {

    /**
     * Returns false rather than throwing. Any failure in the probe, a non-numeric reply (read as
     * 0) or a version below REQUIRED_API_VERSION all give false. Each read starts a new helper
     * process, so the result is not cached.
     */
    val isAvailable: Boolean
        get() {
            if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return false
            val executable = locateHelper() ?: return false
            return runCatching {
                val response = invokeHelper(executable, listOf("probe"), 10L)
                (response.toIntOrNull() ?: 0) >= REQUIRED_API_VERSION
            }.getOrDefault(false)
        }

    /**
     * The order of the fields is the line protocol the helper reads for make, so adding, removing
     * or reordering entries changes what each position means. Free text is base64-encoded so it
     * cannot contain the newlines that separate fields.
     */
    suspend fun createCredential(parent: Component, requestJson: String): String {
        // This is read before withContext, so the component is touched on the caller's thread. It
        // throws if the window is not yet displayable.
        val windowHandle = nativeWindowHandle(parent)
        return withContext(Dispatchers.IO) {
            val options = validatedOptions(requestJson)
            val relyingParty = options.getJSONObject("rp")
            val user = options.getJSONObject("user")
            val selection = options.optJSONObject("authenticatorSelection") ?: JSONObject()
            val residentKey = selection.optString("residentKey")
            // Collects the alg value of each pubKeyCredParams entry and drops entries that are not
            // objects. When the array is missing or yields nothing, the list falls back to the
            // single value -7.
            val algorithms = options.optJSONArray("pubKeyCredParams")
                ?.let { values -> List(values.length()) { values.optJSONObject(it)?.optInt("alg") }.filterNotNull() }
                .orEmpty()
                .ifEmpty { listOf(-7) }
            // The timeout is clamped to 1 000..180 000 ms. An absent value gives 120 000, a
            // request for 500 becomes 1 000, and 600 000 becomes 180 000. residentKey maps to two
            // flags: required gives 1,0, preferred gives 0,1 and any other value gives 0,0.
            val fields = listOf(
                "make",
                windowHandle.toString(),
                encodedText(relyingParty.getString("id")),
                encodedText(relyingParty.optString("name", "ПалКонт")),
                encodedBinary(decodeBase64Url(user.getString("id"))),
                encodedText(user.getString("name")),
                encodedText(user.optString("displayName", user.getString("name"))),
                encodedText(buildPasskeyClientData("webauthn.create", options.getString("challenge"))),
                encodedText(options.toString()),
                algorithms.joinToString(","),
                options.optLong("timeout", DEFAULT_TIMEOUT_MILLIS).coerceIn(1_000L, MAX_TIMEOUT_MILLIS).toString(),
                passkeyAuthenticatorAttachment(selection.optString("authenticatorAttachment")).toString(),
                if (residentKey == "required") "1" else "0",
                if (residentKey == "preferred") "1" else "0",
                passkeyUserVerification(selection.optString("userVerification")).toString(),
                passkeyAttestation(options.optString("attestation")).toString(),
            )
            // The 190 s process wait is longer than the largest clamped timeout of 180 s, so the
            // helper can still reply after its own timeout runs out before it is killed.
            validatedCredentialResponse(invokeHelper(requireHelper(), fields, MAX_HELPER_WAIT_SECONDS))
        }
    }

    suspend fun getCredential(parent: Component, requestJson: String): String {
        val windowHandle = nativeWindowHandle(parent)
        return withContext(Dispatchers.IO) {
            val options = validatedOptions(requestJson)
            // Uses the same protocol as make with the get command: rpId, client data, the full
            // options, the clamped timeout, a fixed 0 field and the user-verification code.
            val fields = listOf(
                "get",
                windowHandle.toString(),
                encodedText(options.getString("rpId")),
                encodedText(buildPasskeyClientData("webauthn.get", options.getString("challenge"))),
                encodedText(options.toString()),
                options.optLong("timeout", DEFAULT_TIMEOUT_MILLIS).coerceIn(1_000L, MAX_TIMEOUT_MILLIS).toString(),
                "0",
                passkeyUserVerification(options.optString("userVerification")).toString(),
            )
            validatedCredentialResponse(invokeHelper(requireHelper(), fields, MAX_HELPER_WAIT_SECONDS))
        }
    }

    private fun validatedOptions(value: String): JSONObject {
        // Size is counted in UTF-8 bytes, not characters. A string of 600 000 two-byte Cyrillic
        // characters (1 200 000 bytes) is rejected even though its length is under the limit.
        require(value.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES) {
            "Сервер вернул слишком большой запрос passkey"
        }
        return JSONObject(value)
    }

    private fun validatedCredentialResponse(value: String): String {
        require(value.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES) {
            "Windows вернул слишком большой ответ passkey"
        }
        // Throws if the text is not a JSON object. Only a non-blank id and a response object are
        // checked. The object is serialized again, so key order and spacing can differ from the
        // helper's text.
        val credential = JSONObject(value)
        require(credential.optString("id").isNotBlank()) {
            "Windows не вернул идентификатор passkey"
        }
        require(credential.optJSONObject("response") != null) {
            "Windows вернул неполный ответ passkey"
        }
        return credential.toString()
    }

    private fun nativeWindowHandle(parent: Component): Long {
        require(parent.isDisplayable) { "Окно ПалКонт ещё не готово для Windows Hello" }
        // JNA returns the component's native peer. Its numeric value is passed to the helper as a
        // decimal string.
        val pointer = Native.getComponentPointer(parent)
        val handle = Pointer.nativeValue(pointer)
        require(handle != 0L) { "Не удалось связать Windows Hello с окном ПалКонт" }
        return handle
    }

    private fun requireHelper(): File {
        return locateHelper() ?: error("Системный компонент passkey ПалКонт не найден")
    }

    private fun locateHelper(): File? {
        // A path given in this property wins when it names an existing file. A blank or missing
        // value falls through to the fixed locations.
        System.getProperty("drabenor.webauthn.executable")
            ?.takeIf(String::isNotBlank)
            ?.let(::File)
            ?.takeIf(File::isFile)
            ?.let { return it }

        val platformDirectory = System.getProperty("compose.application.resources.dir")
            ?.takeIf(String::isNotBlank)
            ?.let(::File)
        // Candidates are checked in order and the first existing file is used. Relative paths
        // resolve against the working directory. Classpath extraction runs only when none of them
        // exist.
        return listOfNotNull(
            platformDirectory?.resolve("drabenor-webauthn-helper.exe"),
            platformDirectory?.resolve("windows-x64/drabenor-webauthn-helper.exe"),
            File("build/resources/main/windows-x64/drabenor-webauthn-helper.exe"),
            File("build/native-webauthn/bin/drabenor-webauthn-helper.exe"),
            File("../windows/build/native-webauthn/bin/drabenor-webauthn-helper.exe"),
        ).firstOrNull(File::isFile) ?: extractBundledHelper()
    }

    /**
     * Any exception while reading, hashing or writing makes this return null, which requireHelper
     * turns into an error.
     */
    private fun extractBundledHelper(): File? = runCatching {
        val resource = javaClass.classLoader
            .getResourceAsStream("windows-x64/drabenor-webauthn-helper.exe")
            ?: return null
        // Reading one byte past the limit lets the next check tell a resource of exactly 4 MiB
        // from a larger one that would otherwise be cut off without notice.
        val bytes = resource.use { stream -> stream.readNBytes(MAX_HELPER_BYTES + 1) }
        require(bytes.size <= MAX_HELPER_BYTES) { "Компонент Windows Hello повреждён" }

        // The first 10 bytes of the SHA-256 hash become 20 hex characters in the file name.
        // Different helper contents therefore get different cache files, and an existing file
        // whose length matches is reused.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .take(10)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Falls back to AppData/Local under user.home when LOCALAPPDATA is unset or blank.
        val localRoot = System.getenv("LOCALAPPDATA")
            ?.takeIf(String::isNotBlank)
            ?.let(::File)
            ?: File(System.getProperty("user.home"), "AppData/Local")
        val cacheDirectory = localRoot.resolve("DrabeNor/runtime/0.3.128")
        Files.createDirectories(cacheDirectory.toPath())
        val executable = cacheDirectory.resolve("drabenor-webauthn-helper-$digest.exe")
        if (!executable.isFile || executable.length() != bytes.size.toLong()) {
            // The bytes go first to a temporary file named from the pid and nanoTime, so two
            // processes extracting at once write to different files. The move then replaces the
            // target in one step. If the file system refuses an atomic move, a plain replacing
            // move is tried.
            val partial = cacheDirectory.resolve(
                "drabenor-webauthn-${ProcessHandle.current().pid()}-${System.nanoTime()}.tmp",
            )
            Files.write(partial.toPath(), bytes)
            runCatching {
                Files.move(
                    partial.toPath(),
                    executable.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }.getOrElse {
                Files.move(
                    partial.toPath(),
                    executable.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        }
        executable.takeIf(File::isFile)
    }.getOrNull()

    private fun invokeHelper(
        executable: File,
        fields: List<String>,
        timeoutSeconds: Long,
    ): String {
        // Discarding stderr means an unread error stream cannot fill its pipe and block the child.
        val process = ProcessBuilder(executable.absolutePath)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        try {
            // stdout is drained on a virtual thread while the fields are written, so a child that
            // writes before it has read all its input cannot deadlock on a full pipe. The extra
            // byte lets the later check detect oversized output.
            val task = FutureTask(Callable { process.inputStream.readNBytes(MAX_PROTOCOL_BYTES + 1) })
            Thread.ofVirtual().name("drabenor-webauthn-output").start(task)
            // Closing the writer after the last field signals end of input to the helper. A field
            // with a line break would split into two lines and shift every later field, so it is
            // rejected.
            process.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                fields.forEach { field ->
                    require('\n' !in field && '\r' !in field) { "Некорректное поле passkey" }
                    writer.appendLine(field)
                }
            }
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                error("Windows Hello не ответил вовремя")
            }
            // The reader gets up to 5 s more after the process exits. get throws on that timeout
            // or on a read failure.
            val output = task.get(5, TimeUnit.SECONDS)
            require(output.size <= MAX_PROTOCOL_BYTES) { "Некорректный ответ Windows Hello" }
            val lines = output.toString(Charsets.UTF_8).lineSequence().toList()
            // A reply must start with the line OK followed by a payload line. Anything else is a
            // failure whose optional second line is a base64 error message. For example, OK
            // followed by a base64 JSON line returns the decoded JSON, while a probe reply of OK
            // and 9 returns 9 unchanged.
            if (lines.firstOrNull() != "OK") {
                val detail = lines.getOrNull(1)?.let(::decodedText).orEmpty()
                error(detail.ifBlank { "Windows Hello не выполнил операцию" })
            }
            val payload = lines.getOrNull(1).orEmpty()
            return if (fields.first() == "probe") payload else decodedText(payload)
        } finally {
            // Makes sure the helper does not outlive the call when an exception occurs before it
            // exits.
            if (process.isAlive) process.destroyForcibly()
        }
    }

    private fun encodedText(value: String): String = encodedBinary(value.toByteArray(Charsets.UTF_8))

    private fun encodedBinary(value: ByteArray): String =
        Base64.getEncoder().encodeToString(value)

    private fun decodedText(value: String): String =
        String(Base64.getDecoder().decode(value), Charsets.UTF_8)

    /**
     * User ids arrive as base64url, while the helper fields use the standard alphabet, so this
     * value is decoded and then encoded again.
     */
    private fun decodeBase64Url(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

    private companion object {
        /** Minimum helper API version reported by the probe. */
        const val REQUIRED_API_VERSION = 9

        /** Timeout used when the request does not specify one. */
        const val DEFAULT_TIMEOUT_MILLIS = 120_000L

        /** Upper bound for the requested WebAuthn timeout. */
        const val MAX_TIMEOUT_MILLIS = 180_000L

        /** How long to wait for the helper process during a make or get operation. */
        const val MAX_HELPER_WAIT_SECONDS = 190L

        /** Size limit for request and response JSON. */
        const val MAX_JSON_BYTES = 1_048_576

        /** Size limit for the helper's standard output. */
        const val MAX_PROTOCOL_BYTES = 2_097_152

        /** Size limit for the bundled helper executable. */
        const val MAX_HELPER_BYTES = 4 * 1_024 * 1_024
    }
}
