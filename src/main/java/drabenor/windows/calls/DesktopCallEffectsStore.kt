/*
 * Keeps one background image and one sound file for calls in a local folder, and keeps the chosen
 * video style and the on/off flags in Java Preferences. Each replace copies the chosen file into
 * the folder under a name built from its SHA-256 hash, then records that name and the original
 * title under per-asset preference keys. Every read goes back through those keys and the folder,
 * so a missing or empty file reads as no asset and forces its enabled flag to false. All public
 * methods are synchronized on the instance, so file moves and preference updates from one store do
 * not interleave.
 */
package drabenor.windows.calls

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.prefs.Preferences
import drabenor.windows.model.PalVideoEffect
import drabenor.windows.model.PalVideoFilter
import drabenor.windows.model.PalVideoMask
import drabenor.windows.model.PalVideoStyle

internal class DesktopCallEffectsStore(
    private val preferences: Preferences = Preferences.userRoot()
        .node(PREFERENCES_NODE),
    private val root: File = defaultRoot(),
) {
    @Synchronized
    fun state(): DesktopCallEffectsState {
        val background = loadAsset(BACKGROUND_KEY)
        val sound = loadAsset(SOUND_KEY)
        return DesktopCallEffectsState(
            background = background,
            sound = sound,
            backgroundEnabled = preferences.getBoolean(BACKGROUND_ENABLED_KEY, false) && background != null,
            soundEnabled = preferences.getBoolean(SOUND_ENABLED_KEY, false) && sound != null,
            videoStyle = PalVideoStyle.fromIds(
                filter = preferences.getInt("video_filter", 0),
                effect = preferences.getInt("video_effect", 0),
                strength = preferences.getFloat("video_strength", 1f),
            ).copy(
                mask = PalVideoMask.entries
                    .getOrElse(preferences.getInt("video_mask", 0)) { PalVideoMask.NONE },
            ),
        )
    }

    @Synchronized
    fun setVideoStyle(style: PalVideoStyle) {
        val normalized = style.normalized()
        // Values are saved as enum ordinals, so reordering the enum entries changes how saved
        // styles read back.
        preferences.putInt("video_filter", normalized.filter.ordinal)
        preferences.putInt("video_effect", normalized.effect.ordinal)
        preferences.putInt("video_mask", normalized.mask.ordinal)
        preferences.putFloat("video_strength", normalized.amount)
        preferences.flush()
    }

    @Synchronized
    fun replaceBackground(source: File): DesktopCallEffectAsset = replaceAsset(
        key = BACKGROUND_KEY,
        source = source,
        allowedExtensions = BACKGROUND_EXTENSIONS,
        maximumBytes = MAX_BACKGROUND_BYTES,
    )

    @Synchronized
    fun replaceSound(source: File): DesktopCallEffectAsset = replaceAsset(
        key = SOUND_KEY,
        source = source,
        allowedExtensions = SOUND_EXTENSIONS,
        maximumBytes = MAX_SOUND_BYTES,
    )

    @Synchronized
    fun setBackgroundEnabled(enabled: Boolean) {
        // Asking to enable with no loadable asset stores false, so the flag can only be true while
        // a file exists.
        preferences.putBoolean(BACKGROUND_ENABLED_KEY, enabled && loadAsset(BACKGROUND_KEY) != null)
        preferences.flush()
    }

    @Synchronized
    fun setSoundEnabled(enabled: Boolean) {
        preferences.putBoolean(SOUND_ENABLED_KEY, enabled && loadAsset(SOUND_KEY) != null)
        preferences.flush()
    }

    @Synchronized
    fun clearBackground() {
        clearAsset(BACKGROUND_KEY)
        preferences.putBoolean(BACKGROUND_ENABLED_KEY, false)
        preferences.flush()
    }

    @Synchronized
    fun clearSound() {
        clearAsset(SOUND_KEY)
        preferences.putBoolean(SOUND_ENABLED_KEY, false)
        preferences.flush()
    }

    private fun replaceAsset(
        key: String,
        source: File,
        allowedExtensions: Set<String>,
        maximumBytes: Long,
    ): DesktopCallEffectAsset {
        require(source.isFile) { "Выбранный файл не найден" }
        val sourceSize = source.length()
        // Empty files are rejected here as well, with the same message; the background limit works
        // out to 67108864 bytes.
        require(sourceSize in 1..maximumBytes) { "Файл слишком большой" }
        // The extension is lowercased first, so "Photo.PNG" passes and is stored with ".png".
        val extension = source.extension.lowercase().takeIf { it in allowedExtensions }
            ?: error("Формат файла не поддерживается")
        root.mkdirs()
        check(root.isDirectory) { "Не удалось подготовить папку эффектов" }
        val digest = MessageDigest.getInstance("SHA-256")
        source.inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Only the first 10 digest bytes are kept, giving 20 hex characters, so a background gets
        // a name like "stream-background-" plus 20 hex digits plus ".png".
        val signature = digest.digest().take(10).joinToString("") { "%02x".format(it) }
        val targetName = "$key-$signature.$extension"
        val target = safeChild(targetName) ?: error("Некорректное имя файла")
        // A file already under the hash-derived name with the same length is treated as the same
        // content, and the copy is skipped.
        if (!target.isFile || target.length() != source.length()) {
            // The temporary file sits in the target folder, so the move stays on one file system;
            // the finally block removes it if neither move ran.
            val temporary = Files.createTempFile(root.toPath(), "$key-", ".tmp")
            try {
                Files.copy(source.toPath(), temporary, StandardCopyOption.REPLACE_EXISTING)
                // Retry without ATOMIC_MOVE if the atomic move fails.
                runCatching {
                    Files.move(
                        temporary,
                        target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }.onFailure {
                    Files.move(temporary, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                Files.deleteIfExists(temporary)
            }
        }
        // The new name is saved and flushed before the old file is deleted, so the stored name
        // never points at a file that has already been removed.
        val previousName = preferences.get(PREF_FILE_PREFIX + key, null)
        preferences.put(PREF_FILE_PREFIX + key, targetName)
        preferences.put(PREF_TITLE_PREFIX + key, source.name.take(240))
        preferences.flush()
        // Re-selecting identical content gives the same name, and that case must not delete the
        // file just kept.
        if (previousName != null && previousName != targetName) {
            safeChild(previousName)?.let { Files.deleteIfExists(it.toPath()) }
        }
        return DesktopCallEffectAsset(target, source.name.take(240))
    }

    private fun loadAsset(key: String): DesktopCallEffectAsset? {
        val name = preferences.get(PREF_FILE_PREFIX + key, null)?.takeIf(String::isNotBlank) ?: return null
        // A stored name that no longer resolves inside the folder, or that points to a missing or
        // empty file, reads as no asset.
        val file = safeChild(name)?.takeIf { it.isFile && it.length() > 0L } ?: return null
        val title = preferences.get(PREF_TITLE_PREFIX + key, null)?.takeIf(String::isNotBlank) ?: file.name
        return DesktopCallEffectAsset(file, title)
    }

    private fun clearAsset(key: String) {
        // The name is read before the keys are removed, because afterwards there would be nothing
        // left to locate the file by.
        val name = preferences.get(PREF_FILE_PREFIX + key, null)
        preferences.remove(PREF_FILE_PREFIX + key)
        preferences.remove(PREF_TITLE_PREFIX + key)
        name?.let { safeChild(it)?.let { file -> Files.deleteIfExists(file.toPath()) } }
    }

    private fun safeChild(name: String): File? {
        // This rejects any name that carries a path separator; a name such as ".." passes this
        // test, but its canonical form is the folder's parent, so the parent check below returns
        // null.
        if (name.isBlank() || name != File(name).name) return null
        val base = root.canonicalFile
        val candidate = base.resolve(name).canonicalFile
        return candidate.takeIf { it.parentFile == base }
    }

    companion object {
        private const val PREFERENCES_NODE = "ru/drabenor/windows/call-effects"
        private const val PREF_FILE_PREFIX = "file."
        private const val PREF_TITLE_PREFIX = "title."
        private const val BACKGROUND_KEY = "stream-background"
        private const val SOUND_KEY = "stream-sound"
        private const val BACKGROUND_ENABLED_KEY = "stream-background-enabled"
        private const val SOUND_ENABLED_KEY = "stream-sound-enabled"
        private const val MAX_BACKGROUND_BYTES = 64L * 1024 * 1024
        private const val MAX_SOUND_BYTES = 128L * 1024 * 1024

        private val BACKGROUND_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        private val SOUND_EXTENSIONS = setOf("wav", "wave", "aif", "aiff", "au", "mp3")

        private fun defaultRoot(): File {
            // LOCALAPPDATA is used when it is set and not blank; otherwise the path is built under
            // the user home directory.
            val base = System.getenv("LOCALAPPDATA")
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?: File(System.getProperty("user.home"), "AppData/Local")
            return base.resolve("DrabeNor/effects")
        }
    }
}
