// Stand-in (not part of the product): the folder where the stand-in server keeps its world and
// where transports find the running server ($DRABENOR_STANDIN_HOME, else ~/.drabenor-standin).
package standin

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class StateDir(val root: File) {
    val serverInfo = File(root, "server.json")
    val serverLog = File(root, "server.log")
    val spawnLock = File(root, "spawn.lock")
    val serverLock = File(root, "server.lock")
    val keyStore = File(root, "server-keystore.p12")
    val trustStore = File(root, "truststore.p12")
    val secretFile = File(root, "assertion-secret")
    val world = File(root, "world.json")
    val attachments = File(root, "attachments")
    val devices = File(root, "devices")
    val transports = File(root, "transports")
    /** Hosts file for the app's JVM (-Djdk.net.hosts.file): api.example and localhost on loopback. */
    val hosts = File(root, "hosts")

    /** Port of a running server of this folder, or null when none answers. */
    fun runningServerPort(): Int? {
        val info = runCatching { JSONObject(serverInfo.readText()) }.getOrNull() ?: return null
        val port = info.optInt("port")
        if (port <= 0) return null
        return port.takeIf { reachable(it) }
    }

    /** The running server, when it runs another build of the stand-in than [stamp] (it is then replaced). */
    fun staleServer(stamp: String): ProcessHandle? {
        val info = runCatching { JSONObject(serverInfo.readText()) }.getOrNull() ?: return null
        if (info.optString("jarStamp") == stamp) return null
        return ProcessHandle.of(info.optLong("pid")).orElse(null)
    }

    /** HMAC secret shared by the server and the transports of this folder (made once). */
    fun secret(): ByteArray = synchronized(StateDir::class.java) {
        if (!secretFile.isFile) {
            val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
            writeAtomically(secretFile, Base64.getEncoder().encodeToString(bytes))
        }
        Base64.getDecoder().decode(secretFile.readText().trim())
    }

    companion object {
        fun resolve(): StateDir {
            val home = System.getenv("DRABENOR_STANDIN_HOME")?.takeIf { it.isNotBlank() }
                ?: File(System.getProperty("user.home"), ".drabenor-standin").path
            val root = File(home).absoluteFile
            root.mkdirs()
            return StateDir(root)
        }
    }
}

/** Digest of the stand-in's own classes in its jar: the same code gives the same stamp, however often it is built or copied. */
fun jarStamp(): String = runCatching {
    val jar = File(StateDir::class.java.protectionDomain.codeSource.location.toURI())
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    java.util.jar.JarFile(jar).use { file ->
        file.entries().toList().filter { it.name.startsWith("standin/") && !it.isDirectory }.sortedBy { it.name }.forEach { entry ->
            digest.update(entry.name.toByteArray())
            file.getInputStream(entry).use { digest.update(it.readBytes()) }
        }
    }
    java.util.HexFormat.of().formatHex(digest.digest())
}.getOrDefault("")

fun reachable(port: Int): Boolean = runCatching {
    Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1_000) }
    true
}.getOrDefault(false)

fun writeAtomically(file: File, text: String) {
    file.parentFile?.mkdirs()
    val temporary = File(file.parentFile, ".${file.name}.${ProcessHandle.current().pid()}.tmp")
    temporary.writeText(text)
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}
