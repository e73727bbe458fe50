/*
 * Checks a signed JSON update manifest, downloads the Windows installer it names into a local
 * folder, and starts it with the system Windows Installer. check() fetches the manifest, validates
 * its fields and origin, and verifies an Ed25519 signature before reporting whether an update is
 * available. download() resumes or restarts a ".part" file across a bounded number of attempts,
 * then verifies size, header and SHA-256 before moving it into place. launchInstaller()
 * re-verifies the file and its location before running it, so the three public calls are meant to
 * run in that order with the same WindowsUpdateInfo.
 */
package drabenor.windows.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Every dependency is a constructor parameter, so a caller can swap the HTTP client, folder, keys
 * and sleep function. allowInsecureForTests only lifts the https requirement for the installer
 * URL, and the same-origin and path checks still apply.
 */
class WindowsUpdateClient(
    private val baseUrl: String = "https://updates.example",
    private val client: OkHttpClient = defaultClient(),
    private val updateDirectory: File = defaultUpdateDirectory(),
    private val allowInsecureForTests: Boolean = false,
    private val trustedManifestKeys: Map<String, ByteArray> = defaultTrustedManifestKeys(),
    private val maxDownloadAttempts: Int = MAX_DOWNLOAD_ATTEMPTS,
    private val retrySleeper: (Long) -> Unit = Thread::sleep,
) {
    /**
     * Never throws: any failure, including a bad signature, is caught and turned into an Error
     * result whose text comes from updateErrorMessage.
     */
    fun check(): WindowsUpdateCheckResult = runCatching {
        val manifestUrl = baseUrl.trimEnd('/') + "/updates/windows/update.json"
        val manifestText = requestManifest(manifestUrl)
        val json = JSONObject(manifestText)
        // The schema tag is checked before any field is read, so a manifest in another format is
        // rejected with one message instead of a missing-key error.
        require(json.optString("schema") == "drabenor.windows.update.v1") {
            "Сервер вернул неподдерживаемый паспорт обновления"
        }
        val info = WindowsUpdateInfo(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName").trim(),
            msiUrl = json.getString("msiUrl").trim(),
            sha256 = json.getString("sha256").trim().lowercase(Locale.ROOT),
            size = json.getLong("size"),
            mandatory = json.optBoolean("mandatory", false),
            publishedAt = json.getString("publishedAt").trim(),
            releaseNotes = json.optString("releaseNotes").trim(),
        )
        // Field and URL validation runs before the signature check, so a malformed manifest is
        // rejected without any crypto work.
        validateInfo(info, manifestUrl)
        verifyManifestSignature(json, info)
        // The manifest's versionCode is compared with the fixed literal in this line; equal or
        // lower counts as current.
        if (info.versionCode > 133) WindowsUpdateCheckResult.Available(info)
        else WindowsUpdateCheckResult.Current("0.3.128")
    }.getOrElse { WindowsUpdateCheckResult.Error(updateErrorMessage(it)) }

    fun download(
        info: WindowsUpdateInfo,
        onProgress: (WindowsUpdateProgress) -> Unit = {},
    ): Result<File> = runCatching {
        // Repeats the manifest checks because the info passed in may not have come from check();
        // the manifest URL is rebuilt from baseUrl for the same-origin test.
        validateInfo(info, baseUrl.trimEnd('/') + "/updates/windows/update.json")
        updateDirectory.mkdirs()
        require(updateDirectory.isDirectory) { "Не удалось создать папку обновлений" }
        val partial = File(updateDirectory, "drabenor-${info.versionCode}.msi.part")
        val target = File(updateDirectory, "drabenor-${info.versionCode}.msi")
        // A valid installer left by an earlier call is returned at once, with a full progress
        // report, instead of being fetched again.
        if (target.isFile && validDownload(target, info)) {
            onProgress(WindowsUpdateProgress(target.length(), info.size))
            return@runCatching target
        }
        if (target.exists() && !target.delete()) throw IOException("Не удалось заменить старый установщик")
        // A leftover partial file longer than the expected size cannot be resumed, so it is
        // removed before the first attempt.
        if (partial.length() > info.size && !partial.delete()) {
            throw IOException("Не удалось очистить повреждённую загрузку")
        }

        // A limit of zero or less still gives one attempt.
        val attemptLimit = maxDownloadAttempts.coerceAtLeast(1)
        var lastError: Throwable? = null
        var cleanAfterHashFailureUsed = false
        for (attempt in 1..attemptLimit) {
            try {
                downloadAttempt(info, partial, attempt, onProgress)
                if (partial.length() < info.size) throw IOException("Загрузка обновления прервалась")
                if (partial.length() > info.size) {
                    partial.delete()
                    throw IOException("Сервер вернул файл неверного размера")
                }
                // The first digest mismatch deletes the partial file so the next attempt starts
                // from byte zero. A later mismatch throws without deleting it.
                if (!validDownload(partial, info)) {
                    if (cleanAfterHashFailureUsed) {
                        throw IOException("Проверка целостности MSI не пройдена после повторной загрузки")
                    }
                    cleanAfterHashFailureUsed = true
                    if (!partial.delete()) throw IOException("Не удалось очистить повреждённую загрузку")
                    throw IOException("Контрольная сумма MSI не совпала; выполняется чистая загрузка")
                }
                // The file is only moved to its final name after every check passes, so the target
                // name never holds an unverified installer.
                moveAtomically(partial, target)
                target.setReadOnly()
                onProgress(WindowsUpdateProgress(target.length(), info.size, attempt))
                return@runCatching target
            } catch (error: Throwable) {
                // Interruption is rethrown instead of retried, ending the loop; runCatching then
                // turns it into a failed Result.
                if (error is InterruptedException || Thread.currentThread().isInterrupted) throw error
                lastError = error
                // An oversized partial is removed here so the next attempt does not resume from
                // bad data.
                if (partial.length() > info.size) partial.delete()
                // No sleep follows the last attempt. With the default of 5 attempts, the waits are
                // 1, 2, 4 and 8 seconds.
                if (attempt < attemptLimit) retrySleeper(retryDelayMillis(attempt))
            }
        }
        // The last caught error is kept as the cause, so updateErrorMessage-style chains can still
        // reach it.
        throw IOException("Не удалось завершить загрузку после $attemptLimit попыток", lastError)
    }

    private fun downloadAttempt(
        info: WindowsUpdateInfo,
        partial: File,
        attempt: Int,
        onProgress: (WindowsUpdateProgress) -> Unit,
    ) {
        // Resumes from whatever an earlier attempt or call left on disk. For example, 300 bytes
        // present out of 1000 sends "bytes=300-".
        val resumeFrom = if (partial.isFile) partial.length() else 0L
        val requestBuilder = updateRequest(info.msiUrl)
            .header("Accept", "application/x-msi, application/octet-stream")
        if (resumeFrom > 0L) {
            requestBuilder.header("Range", "bytes=$resumeFrom-")
        }
        client.newCall(requestBuilder.build()).execute().use { response ->
            val responseMode = try {
                // WindowsUpdateManifestProtocol decides from the status code, offsets and
                // Content-Range whether to append, restart or treat the file as complete.
                WindowsUpdateManifestProtocol.responseMode(
                    response.code,
                    resumeFrom,
                    info.size,
                    partial.length(),
                    response.header("Content-Range"),
                )
            } catch (error: Throwable) {
                // If a 206 partial response is rejected, the partial file is dropped so the next
                // attempt asks for the whole file.
                if (response.code == 206) partial.delete()
                throw error
            }
            if (responseMode == WindowsUpdateResponseMode.AlreadyComplete) {
                onProgress(WindowsUpdateProgress(partial.length(), info.size, attempt))
                return
            }
            // Runs before the partial file is touched, so a response whose declared length is
            // wrong leaves existing bytes intact.
            validateResponseLength(response, responseMode, info.size, resumeFrom)
            val append = responseMode == WindowsUpdateResponseMode.Append
            // In Restart mode the old bytes are discarded, because the body holds the file from
            // its start.
            if (!append && partial.exists() && !partial.delete()) {
                throw IOException("Не удалось перезапустить загрузку обновления")
            }
            val body = response.body ?: throw IOException("Сервер вернул пустой файл")
            // The counter starts at the bytes already on disk when appending, so progress and the
            // size limit count the whole file.
            var downloaded = if (append) partial.length() else 0L
            var lastReportedBytes = downloaded
            var lastReportedAt = System.nanoTime()
            onProgress(WindowsUpdateProgress(downloaded, info.size, attempt))
            FileOutputStream(partial, append).use { output ->
                body.byteStream().buffered(DOWNLOAD_BUFFER_SIZE).use { input ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    while (true) {
                        // Checked once per buffer, so interrupting the downloading thread stops
                        // the transfer within one read.
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedException("Загрузка отменена")
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Stops as soon as the body runs past the manifest size, instead of
                        // writing the rest of an oversized stream.
                        if (downloaded > info.size) {
                            throw IOException("Сервер вернул файл неверного размера")
                        }
                        val now = System.nanoTime()
                        val bytesDelta = downloaded - lastReportedBytes
                        // Progress is throttled: a report is sent after 512 KiB more data or 150
                        // ms, whichever comes first.
                        if (
                            bytesDelta >= PROGRESS_STEP_BYTES ||
                            now - lastReportedAt >= PROGRESS_INTERVAL_NS
                        ) {
                            onProgress(WindowsUpdateProgress(downloaded, info.size, attempt))
                            lastReportedBytes = downloaded
                            lastReportedAt = now
                        }
                    }
                    // Flushes the bytes to disk before the stream closes, so the later hash check
                    // and move see the complete data.
                    output.fd.sync()
                }
            }
            onProgress(WindowsUpdateProgress(downloaded, info.size, attempt))
        }
    }

    private fun validateResponseLength(
        response: Response,
        responseMode: WindowsUpdateResponseMode,
        expectedSize: Long,
        requestedOffset: Long,
    ) {
        // A length of -1 means the server sent no Content-Length, and then only the streaming
        // limit in downloadAttempt applies.
        val declaredLength = response.body?.contentLength() ?: -1L
        if (declaredLength < 0L) return
        val expectedRemaining = when (responseMode) {
            WindowsUpdateResponseMode.AlreadyComplete -> 0L
            // Resuming 300 bytes into a 1000-byte file must declare exactly 700 bytes.
            WindowsUpdateResponseMode.Append -> expectedSize - requestedOffset
            WindowsUpdateResponseMode.Restart -> expectedSize
        }
        require(declaredLength == expectedRemaining) {
            "Сервер объявил неверный размер обновления"
        }
    }

    private fun updateRequest(url: String): Request.Builder = Request.Builder()
        .url(url)
        // The downloader calculates and verifies the installer SHA-256 itself.
        .header("Accept-Encoding", "identity")
        .header("User-Agent", "DrabeNor-Windows/0.3.128 (133)")
        .get()

    fun launchInstaller(installer: File, info: WindowsUpdateInfo): Result<Process> = runCatching {
        require(validDownload(installer, info)) { "Установщик повреждён или был изменён после загрузки" }
        val updateRoot = updateDirectory.canonicalFile.toPath()
        val installerPath = installer.canonicalFile.toPath()
        require(installerPath.startsWith(updateRoot)) { "Установщик находится вне защищённой папки обновлений" }
        val systemRoot = System.getenv("WINDIR")?.takeIf { it.isNotBlank() } ?: throw IOException("Не найдена системная папка Windows")
        val msiexec = File(systemRoot, "System32/msiexec.exe")
        require(msiexec.isFile) { "Не найден Windows Installer" }
        ProcessBuilder(msiexec.absolutePath, "/i", installer.absolutePath, "/passive", "/norestart").start()
    }

    /**
     * Uses the same headers as the installer request plus no-cache, so a cached older manifest is
     * not reused.
     */
    private fun requestManifest(url: String): String {
        val request = updateRequest(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 404) error("Канал обновлений ПалКонт для Windows ещё не опубликован")
            if (!response.isSuccessful) error("Сервер обновлений ответил кодом ${response.code}")
            val body = response.body ?: error("Сервер вернул пустой ответ")
            val declaredLength = body.contentLength()
            require(declaredLength < 0L || declaredLength <= MAX_MANIFEST_BYTES) {
                "Паспорт обновления имеет недопустимый размер"
            }
            // Reading one byte past the limit lets an oversized body be caught even when no
            // Content-Length was sent. For example, 65,537 bytes read means rejection.
            val bytes = body.byteStream().readNBytes(MAX_MANIFEST_BYTES + 1)
            require(bytes.size <= MAX_MANIFEST_BYTES) { "Паспорт обновления имеет недопустимый размер" }
            return String(bytes, Charsets.UTF_8)
        }
    }

    private fun validateInfo(info: WindowsUpdateInfo, manifestUrl: String) {
        require(info.versionCode > 0 && info.versionName.matches(VERSION_PATTERN)) { "Сервер вернул неверную версию" }
        require(info.sha256.matches(SHA256_PATTERN)) { "Сервер вернул неверную контрольную сумму" }
        require(info.size in MIN_UPDATE_SIZE..MAX_UPDATE_SIZE) { "Сервер вернул неверный размер обновления" }
        require(info.releaseNotes.length <= MAX_RELEASE_NOTES_CHARS) { "Описание обновления слишком велико" }
        // publishedAt must be an ISO-8601 instant with a zone designator such as Z, or parsing
        // fails.
        try {
            Instant.parse(info.publishedAt)
        } catch (e: DateTimeParseException) {
            throw IllegalArgumentException("Сервер вернул неверную дату публикации")
        }
        val manifestUri = URI(manifestUrl)
        val msiUri = URI(info.msiUrl)
        val schemeAllowed = allowInsecureForTests || msiUri.scheme.equals("https", ignoreCase = true)
        // Host, scheme and effective port must all match the manifest URL, and user info, query or
        // fragment on the installer URL are refused.
        val sameOrigin = msiUri.host.equals(manifestUri.host, ignoreCase = true) &&
            msiUri.scheme.equals(manifestUri.scheme, ignoreCase = true) &&
            effectivePort(msiUri) == effectivePort(manifestUri) &&
            msiUri.userInfo == null && msiUri.query == null && msiUri.fragment == null
        // The path must end in the manifest's own version name. For example, versionName "1.2.3"
        // requires a path ending "-1.2.3.msi".
        val expectedPath = "/updates/windows/DrabeNor-${info.versionName}.msi"
        require(schemeAllowed && sameOrigin && msiUri.rawPath == expectedPath) { "Сервер вернул небезопасную ссылку на обновление" }
    }

    private fun verifyManifestSignature(json: JSONObject, info: WindowsUpdateInfo) {
        val integrity = json.optJSONObject("integrity")
            ?: throw IllegalArgumentException("Паспорт обновления не подписан")
        require(integrity.optString("algorithm") == "Ed25519") {
            "Паспорт обновления подписан неподдерживаемым алгоритмом"
        }
        // The manifest names its key by a hex digest, and only digests present in
        // trustedManifestKeys are accepted.
        val keyHash = integrity.optString("publicKeySha256").trim().lowercase(Locale.ROOT)
        val publicKey = trustedManifestKeys[keyHash]
            ?: throw IllegalArgumentException("Паспорт обновления подписан неизвестным ключом")
        val signature = runCatching {
            Base64.getDecoder().decode(integrity.getString("signatureBase64"))
        }.getOrElse { throw IllegalArgumentException("Подпись паспорта обновления повреждена") }
        // Ed25519 signatures are always 64 bytes, so any other decoded length is rejected before
        // verification.
        require(signature.size == ED25519_SIGNATURE_BYTES) { "Подпись паспорта обновления повреждена" }
        val publicKeyFactory = KeyFactory.getInstance("Ed25519")
        val key = publicKeyFactory.generatePublic(X509EncodedKeySpec(ED25519_X509_PREFIX + publicKey))
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(key)
        // The signature covers bytes built by canonicalPayload from the parsed info, not the raw
        // manifest text.
        verifier.update(WindowsUpdateManifestProtocol.canonicalPayload(info))
        require(verifier.verify(signature)) { "Подпись паспорта обновления не прошла проверку" }
    }

    /**
     * The cheap length and header checks run first, so the full-file hash is only computed for
     * plausible files.
     */
    private fun validDownload(file: File, info: WindowsUpdateInfo): Boolean =
        file.isFile && file.length() == info.size && hasMsiHeader(file) && sha256(file) == info.sha256

    private fun hasMsiHeader(file: File): Boolean = runCatching {
        val header = ByteArray(MSI_HEADER.size)
        // A file shorter than the header reads fewer bytes and fails here, and any I/O error also
        // yields false.
        file.inputStream().use { it.readNBytes(header, 0, header.size) == header.size }
            && header.contentEquals(MSI_HEADER)
    }.getOrDefault(false)

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered(8 * 1024).use { input ->
            val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters to match
        // SHA256_PATTERN.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun moveAtomically(source: File, target: File) {
        runCatching {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.getOrElse {
            // If the atomic move fails, for example because the file system does not support it, a
            // plain replacing move is used instead.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        private const val UPDATE_HOST = "updates.example"
        private const val UPDATE_CERT_PIN_PRIMARY = "sha256/EHbddWUR9U60OLTXrA3f/WUMiqP32iw/rVlxhksBRaU="
        private const val UPDATE_CERT_PIN_BACKUP = "sha256/iCSSk9ouWWq6XNGCkp/LXS8Yhy1yoxxv/mGqzRRKG4Q="
        private const val UPDATE_PUBLIC_KEY_B64 = "DM7Sm3AwU9/ttzFvsvPk0e6MpkZ8VIxQAzFiy5XxwGU="
        private const val UPDATE_PUBLIC_KEY_SHA256 = "506ad912e2a446a43f3f9f91f2b875ae28ee0df3e5c286682cf328ab3cf733f6"
        private val VERSION_PATTERN = Regex("""[0-9]+(?:\.[0-9]+){1,3}(?:[-+][0-9A-Za-z.-]+)?""")
        private val SHA256_PATTERN = Regex("[0-9a-f]{64}")
        private val MSI_HEADER = byteArrayOf(
            0xD0.toByte(), 0xCF.toByte(), 0x11.toByte(), 0xE0.toByte(),
            0xA1.toByte(), 0xB1.toByte(), 0x1A.toByte(), 0xE1.toByte(),
        )
        // X.509 SubjectPublicKeyInfo prefix for an Ed25519 public key.
        private val ED25519_X509_PREFIX = byteArrayOf(
            0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
        )
        /**
         * 64 KiB cap on the manifest body.
         */
        private const val MAX_MANIFEST_BYTES = 64 * 1024
        private const val MIN_UPDATE_SIZE = 8L
        /**
         * 1 GiB upper bound on the installer size.
         */
        private const val MAX_UPDATE_SIZE = 1024L * 1024L * 1024L
        private const val MAX_RELEASE_NOTES_CHARS = 2_000
        private const val MAX_DOWNLOAD_ATTEMPTS = 5
        /**
         * 128 KiB buffer, used both for downloading and for hashing.
         */
        private const val DOWNLOAD_BUFFER_SIZE = 128 * 1024
        private const val PROGRESS_STEP_BYTES = 512L * 1024L
        /**
         * 150 ms expressed in nanoseconds, for comparison with System.nanoTime().
         */
        private const val PROGRESS_INTERVAL_NS = 150_000_000L
        private const val ED25519_SIGNATURE_BYTES = 64

        /**
         * Pinning applies to UPDATE_HOST only. Redirects are off, so the manifest and installer
         * must be served at the exact URLs checked above. callTimeout caps each request, including
         * a whole download attempt, at 10 minutes.
         */
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .certificatePinner(
                CertificatePinner.Builder()
                    .add(UPDATE_HOST, UPDATE_CERT_PIN_PRIMARY, UPDATE_CERT_PIN_BACKUP)
                    .build(),
            )
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .build()

        /**
         * Maps a lowercase hex key digest to the raw key bytes that verifyManifestSignature
         * appends to the X.509 prefix.
         */
        internal fun defaultTrustedManifestKeys(): Map<String, ByteArray> = mapOf(
            UPDATE_PUBLIC_KEY_SHA256 to Base64.getDecoder().decode(UPDATE_PUBLIC_KEY_B64),
        )

        private fun defaultUpdateDirectory(): File {
            // Falls back to user.home/AppData/Local when LOCALAPPDATA is unset or blank.
            val root = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                ?.let(::File)
                ?: File(System.getProperty("user.home"), "AppData/Local")
            return File(root, "DrabeNor/updates")
        }

        private fun effectivePort(uri: URI): Int = when {
            uri.port >= 0 -> uri.port
            uri.scheme.equals("https", ignoreCase = true) -> 443
            uri.scheme.equals("http", ignoreCase = true) -> 80
            else -> -1
        }

        /**
         * Doubles from 1 s up to 8 s, then stays at 15 s for the fifth failure and later ones.
         */
        private fun retryDelayMillis(failedAttempt: Int): Long = when (failedAttempt) {
            1 -> 1_000L
            2 -> 2_000L
            3 -> 4_000L
            4 -> 8_000L
            else -> 15_000L
        }

        private fun updateErrorMessage(error: Throwable): String {
            // Walks the whole cause chain, so an SSLException wrapped in an IOException still
            // selects the server-authenticity message.
            val chain = generateSequence(error) { it.cause }.toList()
            return when {
                chain.any { it is SSLException } -> "Не удалось подтвердить подлинность сервера обновлений"
                // TLS failures take priority over DNS failures. Otherwise the first non-blank
                // message anywhere in the chain is shown.
                chain.any { it is UnknownHostException } -> "Нет подключения к серверу обновлений ПалКонт"
                else -> chain.firstNotNullOfOrNull { it.message?.trim()?.takeIf(String::isNotEmpty) }
                    ?: "Не удалось проверить обновление ПалКонт"
            }
        }
    }
}
