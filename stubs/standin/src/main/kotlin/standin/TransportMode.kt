// Stand-in (not part of the product): replacement for the native secure transport child process.
// Started by the app as `<executable> --parent-pid PID`; prints the startup JSON line, answers
// `sign` requests with its own device key, and points the app at the stand-in server's port.
package standin

import java.io.File
import java.io.RandomAccessFile
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import kotlin.system.exitProcess
import org.json.JSONObject

class TransportMode(private val state: StateDir, private val parentPid: Long?) {
    private val out = System.out
    // stdout is the app's channel: only JSON lines go there, so everything else is silenced.
    init { System.setOut(System.err) }

    fun run() {
        val port = try {
            ensureServer()
        } catch (error: Throwable) {
            emit(JSONObject().put("type", "startup").put("ok", false).put("error", error.message.orEmpty()))
            exitProcess(1)
        }
        val device = DeviceKey.load(state)
        registerSelf()
        emit(
            JSONObject()
                .put("type", "startup")
                .put("ok", true)
                .put("assertion", Assertions.mint(state.secret(), device.installationId, device.publicKey))
                .put("localPort", port)
                .put("turnPort", 0)
                .put("installationId", device.installationId)
                .put("publicKey", device.publicKey)
                .put("node", "RU")
                .put("transportProfile", "loopback-standin")
                .put("networkRoute", "direct"),
        )
        watchParent()
        watchServer(port)
        // Requests come one JSON object per line; stdin EOF means the app is gone.
        System.`in`.bufferedReader().forEachLine { line ->
            val request = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
            if (request.optString("type") == "sign") emit(sign(device, request))
        }
        exitProcess(0)
    }

    private fun sign(device: DeviceKey, request: JSONObject): JSONObject {
        val reply = JSONObject().put("type", "sign").put("id", request.optString("id"))
        return runCatching {
            val input = Base64.getDecoder().decode(request.getString("signingInput"))
            val signature = Signature.getInstance("Ed25519").apply {
                initSign(device.privateKey)
                update(input)
            }.sign()
            reply.put("ok", true).put("signature", Base64.getEncoder().encodeToString(signature))
        }.getOrElse { reply.put("ok", false).put("error", "invalid_signing_input") }
    }

    @Synchronized
    private fun emit(json: JSONObject) {
        out.println(json.toString())
        out.flush()
    }

    /** Port of the running server of the state folder; starts one (detached) when none runs. */
    private fun ensureServer(): Int {
        val stamp = jarStamp()
        if (state.staleServer(stamp) == null) state.runningServerPort()?.let { return it }
        RandomAccessFile(state.spawnLock, "rw").channel.use { channel ->
            channel.lock().use {
                // A server of an earlier build (the jar was rebuilt) gives way to this one.
                state.staleServer(stamp)?.let { old ->
                    old.destroy()
                    if (!old.onExit().completeOnTimeout(null, 10, java.util.concurrent.TimeUnit.SECONDS).get().let { old.isAlive.not() }) {
                        old.destroyForcibly()
                    }
                }
                if (state.staleServer(stamp) == null) state.runningServerPort()?.let { return it }
                state.serverInfo.delete()
                spawnServer()
                val deadline = System.currentTimeMillis() + 45_000
                while (System.currentTimeMillis() < deadline) {
                    state.runningServerPort()?.let { return it }
                    Thread.sleep(200)
                }
            }
        }
        error("stand-in server did not start, see ${state.serverLog}")
    }

    private fun spawnServer() {
        val java = ProcessHandle.current().info().command().orElse("java")
        val jar = File(TransportMode::class.java.protectionDomain.codeSource.location.toURI()).path
        val command = buildList {
            // setsid keeps the server out of the app's process group, so it outlives this transport.
            if (File("/usr/bin/setsid").canExecute()) add("/usr/bin/setsid")
            addAll(listOf(java, "--enable-native-access=ALL-UNNAMED", "-jar", jar, "serve", "--exit-when-idle"))
        }
        ProcessBuilder(command)
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
            .redirectOutput(ProcessBuilder.Redirect.appendTo(state.serverLog))
            .redirectErrorStream(true)
            .apply { environment()["DRABENOR_STANDIN_HOME"] = state.root.path }
            .start()
    }

    /** Marks this transport as alive, so an idle server knows it is still in use. */
    private fun registerSelf() {
        state.transports.mkdirs()
        val marker = File(state.transports, ProcessHandle.current().pid().toString())
        marker.writeText(parentPid?.toString().orEmpty())
        marker.deleteOnExit()
    }

    private fun watchParent() {
        val pid = parentPid ?: return
        // A parent that is already gone ends the transport at once.
        val parent = ProcessHandle.of(pid).orElse(null) ?: exitProcess(0)
        daemon("standin-parent-watch") {
            while (parent.isAlive) Thread.sleep(1_000)
            exitProcess(0)
        }
    }

    /** A server that went away is reported as an interrupted channel; the app then starts a new transport. */
    private fun watchServer(port: Int) = daemon("standin-server-watch") {
        while (true) {
            Thread.sleep(5_000)
            if (!reachable(port) && !reachable(port)) {
                emit(JSONObject().put("type", "status").put("ok", false))
                return@daemon
            }
        }
    }
}

fun daemon(name: String, body: () -> Unit): Thread =
    Thread(body, name).apply { isDaemon = true; start() }

/** The device key of this machine's stand-in transport ($DRABENOR_STANDIN_DEVICE names it). */
class DeviceKey(val installationId: String, val publicKey: String, val privateKey: PrivateKey) {
    companion object {
        fun load(state: StateDir): DeviceKey {
            val name = (System.getenv("DRABENOR_STANDIN_DEVICE")?.takeIf { it.isNotBlank() } ?: "default")
                .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            val file = File(state.devices, "$name.json")
            synchronized(DeviceKey::class.java) {
                if (!file.isFile) {
                    val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
                    writeAtomically(
                        file,
                        JSONObject()
                            .put("installationId", UUID.randomUUID().toString())
                            .put("publicKey", Base64.getEncoder().encodeToString(pair.public.encoded))
                            .put("privateKey", Base64.getEncoder().encodeToString(pair.private.encoded))
                            .toString(2),
                    )
                }
            }
            val json = JSONObject(file.readText())
            val private = KeyFactory.getInstance("Ed25519")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(json.getString("privateKey"))))
            return DeviceKey(json.getString("installationId"), json.getString("publicKey"), private)
        }
    }
}
