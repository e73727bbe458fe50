/*
 * Holds every preference node as an in-memory map from path to key/value strings. The map is
 * loaded once from a file whose bytes go through unprotect, which defaults to Windows DPAPI, and
 * are then parsed as JSON with version 1. Each put, remove or removeNode rewrites the whole file
 * through persist. All access is synchronized on the store, so preference nodes sharing it are
 * serialized.
 */
package drabenor.windows.support

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class SupportPreferenceStore(
    private val file: File,
    private val protect: (ByteArray) -> ByteArray = Crypt32Util::cryptProtectData,
    private val unprotect: (ByteArray) -> ByteArray = Crypt32Util::cryptUnprotectData
) {
    private val nodes = mutableMapOf<String, MutableMap<String, String>>()

    init {
        if (file.exists()) {
            try {
                // A missing file starts empty, while an empty or over-16-MiB file is rejected. Any
                // failure from size, decryption, JSON parsing, version or a non-string value
                // becomes one IllegalStateException, and the file is left untouched.
                require(file.length() in 1..(16 * 1024 * 1024))
                val document = JSONObject(unprotect(file.readBytes()).toString(Charsets.UTF_8))
                require(document.getInt("version") == 1)
                val storedNodes = document.getJSONObject("nodes")
                storedNodes.keys().forEach { path ->
                    val values = storedNodes.getJSONObject(path)
                    nodes[path] = values.keys().asSequence().associateWith { key -> values.getString(key) }.toMutableMap()
                }
            } catch (_: Exception) {
                error("Не удалось открыть защищённые настройки ТехПоддержки. Исходный файл сохранён.")
            }
        }
    }

    @Synchronized fun get(path: String, key: String): String? = nodes[path]?.get(key)
    @Synchronized fun put(path: String, key: String, value: String) {
        nodes.getOrPut(path) { mutableMapOf() }[key] = value
        persist()
    }
    @Synchronized fun remove(path: String, key: String) {
        // Removing from an absent node still rewrites the file.
        nodes[path]?.remove(key)
        persist()
    }
    @Synchronized fun keys(path: String): Array<String> = nodes[path]?.keys?.toTypedArray() ?: emptyArray()
    /**
     * Only direct child names are returned. For stored paths "user/a/b" and "user/a/c/d", the path
     * "user/a" yields ["b", "c"].
     */
    @Synchronized fun children(path: String): Array<String> = nodes.keys.asSequence()
        .filter { it.startsWith("$path/") }
        .map { it.removePrefix("$path/").substringBefore('/') }
        .distinct()
        .toList()
        .toTypedArray()
    @Synchronized fun removeNode(path: String) {
        // The slash in the prefix keeps a sibling like "user/ab" when removing "user/a", while
        // "user/a/x" goes with it.
        nodes.keys.removeIf { it == path || it.startsWith("$path/") }
        persist()
    }

    @Synchronized fun persist() {
        file.parentFile.mkdirs()
        val root = JSONObject()
        nodes.forEach { (path, values) -> root.put(path, JSONObject(values)) }
        val bytes = JSONObject().put("version", 1).put("nodes", root).toString().toByteArray(Charsets.UTF_8)
        val protected = protect(bytes)
        // The temp file sits in the same directory, so the atomic move can replace the target in
        // one step. The finally block only deletes a temp left behind by a failed write or move.
        val temp = Files.createTempFile(file.parentFile.toPath(), ".preferences-", ".tmp")
        try {
            Files.write(temp, protected)
            Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temp)
        }
    }
}
