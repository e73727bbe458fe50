package drabenor.windows.data

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID

// When fewer messages were confirmed than requested and nothing newer was read locally, the local position falls back to the confirmed one.
fun DesktopCachedHistory.confirmReadReceipt(requested: Long, confirmed: Long): DesktopCachedHistory {
    // The confirmed position never moves backwards, and a negative confirmation counts as 0.
    val safeConfirmed = maxOf(confirmedReadSequence, confirmed.coerceAtLeast(0))
    // Example: confirmed 5, requested 10, server confirms 7, local 10 gives local 7. With local 12
    // it stays 12.
    val localSequence = if (confirmed < requested && localReadSequence <= requested) safeConfirmed else maxOf(localReadSequence, safeConfirmed)
    return copy(localReadSequence = localSequence, confirmedReadSequence = safeConfirmed)
}

/**
 * An unset or blank LOCALAPPDATA falls back to AppData/Local under the user home.
 */
fun desktopOfflineRoot(localAppData: String? = System.getenv("LOCALAPPDATA"), userHome: String = System.getProperty("user.home")): File = localAppData?.takeIf(String::isNotBlank)?.let(::File)?.resolve("DrabeNor/offline-v1") ?: File(userHome, "AppData/Local").resolve("DrabeNor/offline-v1")

/**
 * With calculateHash false the sha256 is empty.
 */
fun newOutboxAttachment(file: File, presentation: String, spoiler: Boolean, calculateHash: Boolean = true): DesktopOutboxAttachment =
    DesktopOutboxAttachment(UUID.randomUUID().toString(), file.name, presentation, spoiler, file.length(), if (calculateHash) file.sha256() else "")

private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(this).buffered().use { input ->
        val buffer = ByteArray(128 * 1024)
        while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
    }
    return digest.digest().joinToString("") { "%02x".format(it) } }
