package drabenor.windows.calls

import java.io.ByteArrayInputStream

import javazoom.jl.player.AudioDevice
import javazoom.jl.player.FactoryRegistry
import javazoom.jl.player.Player

internal fun desktopWarningAudio(family: String): DesktopWarningAudio {
    // Any family other than spam or fraud falls back to the illegal-actions clip.
    val (resource, expectedHash) = when (family) {
        "spam" -> "drabenor_spam_warning" to "c30a9f6384ebc0c59c36aa9c551effa9b369c37c86976c000b36a5e5e1b4f636"
        "fraud" -> "drabenor_fraud_warning" to "641da6550c6c8b112ce7ab9dddcd8422b9d0bbebcdbb933015d138a70bb03d25"
        else -> "drabenor_illegal_actions_warning" to "d75fa86056a6d89a9dd5f9d69cfd19338de0216ae37beec4336bb81f574f31ba"
    }
    // Reading one byte past the 4000000 limit makes an oversized clip fail the size check instead
    // of being cut short.
    val bytes = DesktopCallWarnings::class.java.getResourceAsStream("/call-warnings/$resource.mp3")
        ?.use { it.readNBytes(4000001) }
    // The bundled clip must fit the size limit and match its known SHA-256.
    require(bytes != null && bytes.size <= 4000000 &&
        DrabeNorCallProtectionModel.sha256(bytes) == expectedHash)
    return object : DesktopWarningAudio {
        private val device = FactoryRegistry.systemRegistry().createAudioDevice()
        private var onStarted: (() -> Unit)? = null
        private val player = Player(ByteArrayInputStream(bytes), object : AudioDevice by device {
            override fun write(samples: ShortArray?, offs: Int, len: Int) {
                device.write(samples, offs, len)
                // The started callback fires at most once, on the first write that carries
                // samples. It is cleared before the call.
                if (len <= 0) return
                val notify = onStarted ?: return
                onStarted = null; notify()
            }
        })
        override fun play(started: () -> Unit): Boolean {
            onStarted = started
            player.play()
            return player.isComplete
        }
        override fun close() {
            player.close()
        }
    }
}
