/*
 * Serves an update manifest from a loopback HTTP server and checks that the update client refuses
 * a newer version whose manifest lacks a valid signature. check builds one manifest, with an
 * integrity block only when one is given, and serves it on a free port. It then runs a single
 * client check, and the finally block always stops the server and deletes the temporary download
 * folder.
 */
package drabenor.windows.swing

import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import com.sun.net.httpserver.HttpServer
import kotlin.test.Test
import kotlin.test.assertEquals
import okhttp3.OkHttpClient
import org.json.JSONObject

import drabenor.windows.data.WindowsUpdateCheckResult
import drabenor.windows.data.WindowsUpdateClient

/**
 * What the update monitor's check gets from a loopback update server whose manifest is not signed
 * by the release key: a refusal (the monitor offers no dialog for it). No key is made here.
 */
class UpdateManifestRefusalTest {
    private fun check(integrity: JSONObject?): WindowsUpdateCheckResult {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the system choose a free port, which is read back to form the base URL.
        val base = "http://127.0.0.1:${server.address.port}"
        // versionCode 999 presents a newer version, so the check reaches the signature. The sha256
        // value is 64 hex characters long, the length of a SHA-256 digest.
        val manifest = JSONObject()
            .put("schema", "drabenor.windows.update.v1")
            .put("versionCode", 999).put("versionName", "9.9.9")
            .put("msiUrl", "$base/updates/windows/DrabeNor-9.9.9.msi")
            .put("sha256", "ab".repeat(32)).put("size", 4096)
            .put("publishedAt", "2026-01-01T00:00:00Z")
            .apply { integrity?.let { put("integrity", it) } }
        server.createContext("/updates/windows/update.json") { exchange ->
            val body = manifest.toString().toByteArray()
            // The declared length is the exact body size, so the response is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val folder = Files.createTempDirectory("updates").toFile()
        try {
            return WindowsUpdateClient(base, OkHttpClient(), folder, allowInsecureForTests = true).check()
        } finally {
            server.stop(0)
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a newer version without a valid release signature is refused`() {
        assertEquals(WindowsUpdateCheckResult.Error("Паспорт обновления не подписан"), check(null))
        // The forged block names the trusted key's hash but carries a 64-byte signature that was
        // not made with that key, so it passes the unsigned check and is refused with a different
        // message.
        val forged = JSONObject().put("algorithm", "Ed25519")
            .put("publicKeySha256", WindowsUpdateClient.defaultTrustedManifestKeys().keys.single())
            .put("signatureBase64", Base64.getEncoder().encodeToString(ByteArray(64)))
        assertEquals(WindowsUpdateCheckResult.Error("Подпись паспорта обновления не прошла проверку"), check(forged))
    }
}
