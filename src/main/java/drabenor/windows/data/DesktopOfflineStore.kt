/*
 * Keeps an encrypted offline cache for each account on disk. The cache holds a full snapshot,
 * thread links, drafts, call records, and an outbox of queued messages with their attachment
 * payloads. Each account has a directory named by a hash of its id, which holds a random AES key
 * wrapped with Windows DPAPI. Every record is turned into JSON, encrypted with AES-GCM, and
 * written to a temp file that is then moved into place. Public methods take one shared lock, so
 * file access and the lazy key creation in accountKey do not interleave within one store instance.
 */
package drabenor.windows.data

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.PalStoreCartLine
import drabenor.windows.model.PalThreadCacheLink

// When fewer messages were confirmed than requested and nothing newer was read locally, the local position falls back to the confirmed one.
fun DesktopCachedHistory.confirmReadReceipt(requested: Long, confirmed: Long): DesktopCachedHistory {
    // The confirmed position never moves backwards, and a negative confirmation counts as 0. For
    // example, with a stored confirmed value of 5, a confirmed value of -3 gives max(5, 0) = 5.
    val safeConfirmed = maxOf(confirmedReadSequence, confirmed.coerceAtLeast(0))
    // Example: local 10, requested 10, confirmed 7, stored confirmed 5. This gives safeConfirmed
    // 7, and because 7 < 10 and 10 <= 10, local drops to 7. With local 12 instead, the else branch
    // keeps max(12, 7) = 12.
    val localSequence = if (confirmed < requested && localReadSequence <= requested) safeConfirmed else maxOf(localReadSequence, safeConfirmed)
    return copy(localReadSequence = localSequence, confirmedReadSequence = safeConfirmed)
}

/**
 * A blank or unset LOCALAPPDATA falls back to AppData/Local under the user home directory. Both
 * branches end in the same DrabeNor/offline-v1 subfolder.
 */
fun desktopOfflineRoot(localAppData: String? = System.getenv("LOCALAPPDATA"), userHome: String = System.getProperty("user.home")): File = localAppData?.takeIf(String::isNotBlank)?.let(::File)?.resolve("DrabeNor/offline-v1") ?: File(userHome, "AppData/Local").resolve("DrabeNor/offline-v1")

/**
 * The random UUID becomes fileKey, which later names the encrypted payload in the outbox. Size is
 * read now from file.length(), and with calculateHash false the hash is left empty.
 */
fun newOutboxAttachment(file: File, presentation: String, spoiler: Boolean, calculateHash: Boolean = true): DesktopOutboxAttachment =
    DesktopOutboxAttachment(UUID.randomUUID().toString(), file.name, presentation, spoiler, file.length(), if (calculateHash) file.sha256() else "")

/**
 * Reads the file in 128 KiB chunks so a large file is never held in memory whole. The result is 64
 * lowercase hex characters.
 */
private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(this).buffered().use { input ->
        val buffer = ByteArray(128 * 1024)
        // read returns -1 only at end of stream, and only the bytes actually read are fed to the
        // digest.
        while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
    }
    return digest.digest().joinToString("") { "%02x".format(it) } }

class DesktopOfflineStore(private val root: File = desktopOfflineRoot()) {
    /**
     * Guards every file operation and key creation. The suspend methods hold it on an IO thread,
     * so a long encryption blocks other callers of this store until it finishes.
     */
    private val lock = Any()
    /**
     * Shared source for new account keys and for every GCM IV.
     */
    private val random = SecureRandom()

    /**
     * Returns an empty list when the account directory or the thread file is missing. Decryption
     * and JSON errors are not caught here and reach the caller.
     */
    fun cachedThreadLinks(accountId: String, conversationId: String): List<PalThreadCacheLink> = synchronized(lock) {
        val directory = accountDirectory(accountId, create = false) ?: return emptyList()
        // stableName turns an arbitrary conversation id into a fixed-length hex file name.
        val file = directory.resolve("threads/${stableName(conversationId)}.enc")
        if (!file.isFile) return emptyList()
        val json = JSONArray(String(decryptBytes(accountKey(directory), file.readBytes()), Charsets.UTF_8))
        return List(json.length()) { index ->
            val item = json.getJSONObject(index)
            PalThreadCacheLink(item.getString("id"), item.nullableString("threadId"), item.nullableString("supplementId"), item.nullableString("parentTopicId"))
        }
    }

    /**
     * Merges stored links with new ones by id. associateBy keeps the last value per key at the
     * key's first position, so stored [a, b] plus new [b', c] gives [a, b', c]. The nested
     * cachedThreadLinks call re-enters the same lock, which JVM monitors allow.
     */
    fun rememberThreadLinks(accountId: String, conversationId: String, links: List<PalThreadCacheLink>) = synchronized(lock) {
        // Returning early means an empty update never creates the account directory or key.
        if (links.isEmpty()) return@synchronized
        val values = (cachedThreadLinks(accountId, conversationId) + links)
            .associateBy { it.id }
            .values
            .map {
                // Missing ids are written as JSONObject.NULL, so each field key stays present in
                // the stored object.
                JSONObject()
                    .put("id", it.id).put("threadId", it.threadId ?: JSONObject.NULL)
                    .put("supplementId", it.supplementId ?: JSONObject.NULL).put("parentTopicId", it.parentTopicId ?: JSONObject.NULL)
            }
        val json = JSONArray(); values.forEach(json::put)
        // This is the first point where the directory may be created. accountKey may also generate
        // and store a new key here.
        val directory = requireNotNull(accountDirectory(accountId, create = true)); val key = accountKey(directory)
        atomicEncryptedWrite(directory.resolve("threads/${stableName(conversationId)}.enc"), key, json.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Yields null for blank ids, a missing file, a wrong version, or any decrypt or parse failure,
     * because runCatching swallows the exception. The inner return null statements leave the whole
     * function, since synchronized and runCatching are inline.
     */
    fun loadMessageDraft(accountId: String, destinationKey: String): DesktopStoredDraft? = synchronized(lock) {
        if (accountId.isBlank() || destinationKey.isBlank()) return null
        runCatching {
            val directory = accountDirectory(accountId, create = false) ?: return null
            val file = directory.resolve("drafts/${stableName(destinationKey)}.enc")
            if (!file.isFile) return null
            val json = JSONObject(String(decryptBytes(accountKey(directory), file.readBytes()), Charsets.UTF_8))
            // A version mismatch throws, and runCatching turns that into null.
            require(json.optInt("version") == 1)
            val text = json.getString("text")
            val rawEntities = json.optJSONArray("entities") ?: JSONArray()
            val entities = (0 until rawEntities.length()).mapNotNull { index ->
                rawEntities.optJSONObject(index)?.parseTextEntity()?.takeIf {
                    // Keeps an entity only if it lies inside the text. The end test is written as
                    // length <= text.length - offset rather than offset + length, so a huge offset
                    // cannot overflow. With a 5-character text, offset 3 length 2 is kept, and
                    // offset 3 length 3 is dropped.
                    it.offset >= 0 && it.length > 0 && it.offset <= text.length && it.length <= text.length - it.offset
                }
            }
            DesktopStoredDraft(text, entities)
        }.getOrNull()
    }

    fun saveMessageDraft(accountId: String, destinationKey: String, draft: DesktopStoredDraft) = synchronized(lock) {
        if (accountId.isBlank() || destinationKey.isBlank()) return@synchronized
        // An empty draft means delete. The directory is created only when there is text to store,
        // so clearing a draft for an account that has no directory does nothing.
        val directory = accountDirectory(accountId, create = draft.text.isNotEmpty()) ?: return@synchronized
        val file = directory.resolve("drafts/${stableName(destinationKey)}.enc")
        if (draft.text.isEmpty()) {
            // No key is needed to delete, so a cleared draft never triggers key creation.
            Files.deleteIfExists(file.toPath())
            return@synchronized
        }
        val json = JSONObject()
            .put("version", 1)
            .put("text", draft.text)
            .put("entities", textEntitiesJson(draft.entities))
        atomicEncryptedWrite(file, accountKey(directory), json.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * The three call record pairs share loadCallRecord and saveCallRecord and differ only by file
     * name.
     */
    fun loadCallFindings(accountId: String, limit: Int): String? =
        loadCallRecord(accountId, "call-findings-v1.enc", limit)

    fun saveCallFindings(accountId: String, value: String, limit: Int) {
        saveCallRecord(accountId, "call-findings-v1.enc", value, limit)
    }

    fun loadCallWarnings(accountId: String, limit: Int): String? =
        loadCallRecord(accountId, "call-warnings-v1.enc", limit)

    fun saveCallWarnings(accountId: String, value: String, limit: Int) {
        saveCallRecord(accountId, "call-warnings-v1.enc", value, limit)
    }

    fun loadCallTransfer(accountId: String, limit: Int): String? =
        loadCallRecord(accountId, "call-transfer-v1.enc", limit)

    /**
     * A null value is stored as the literal text "null", so loading returns that string rather
     * than null.
     */
    fun saveCallTransfer(accountId: String, value: String?, limit: Int) {
        saveCallRecord(accountId, "call-transfer-v1.enc", value ?: "null", limit)
    }

    /**
     * Reads at most limit + 1025 bytes so an oversized file is detected without reading all of it.
     * The extra 1024 covers the encryption overhead of MAGIC, a 12-byte IV and a 16-byte tag. With
     * limit 1000, a 2025-byte read fails the size check and 2024 bytes pass. The decrypted text
     * must then fit within limit. Failures throw to the caller.
     */
    private fun loadCallRecord(accountId: String, name: String, limit: Int): String? = synchronized(lock) {
        val directory = accountDirectory(accountId, create = false) ?: return null
        val file = directory.resolve(name)
        if (!file.exists()) return null
        val bytes = file.inputStream().use { it.readNBytes(limit + 1025) }
        require(bytes.size <= limit + 1024) { "Call telemetry snapshot is too large" }
        val clear = decryptBytes(accountKey(directory), bytes)
        require(clear.size <= limit)
        String(clear, Charsets.UTF_8)
    }

    private fun saveCallRecord(accountId: String, name: String, value: String, limit: Int) = synchronized(lock) {
        val clear = value.toByteArray(Charsets.UTF_8)
        // The size check runs before any directory or key is created. Because the same limit
        // applies on load, and the ciphertext adds far less than 1024 bytes, any record written
        // here passes both checks in loadCallRecord.
        require(clear.size <= limit)
        val directory = requireNotNull(accountDirectory(accountId, create = true))
        atomicEncryptedWrite(
            target = directory.resolve(name),
            key = accountKey(directory),
            plaintext = clear
        )
    }

    /**
     * Any failure, including a wrong version from parseSnapshot or a bad tag, becomes null.
     */
    suspend fun loadSnapshot(accountId: String): DesktopOfflineSnapshot? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            runCatching {
                val directory = accountDirectory(accountId, create = false) ?: return@runCatching null
                val file = directory.resolve(SNAPSHOT_FILE)
                if (!file.isFile) return@runCatching null
                val json = JSONObject(String(decryptBytes(accountKey(directory), file.readBytes()), Charsets.UTF_8))
                parseSnapshot(json)
            }.getOrNull()
        }
    }

    /**
     * The whole snapshot is rewritten as one encrypted file each time.
     */
    suspend fun saveSnapshot(accountId: String, snapshot: DesktopOfflineSnapshot) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val directory = requireNotNull(accountDirectory(accountId, create = true))
            val histories = JSONObject()
            snapshot.histories.forEach { (conversationId, cache) ->
                val messages = JSONArray()
                // Only the newest messages are stored. With 450 cached messages, indexes 50 to 449
                // are written, so a later load sees 400.
                cache.messages.takeLast(MAX_MESSAGES_PER_CONVERSATION).forEach { messages.put(it.toJson()) }
                histories.put(conversationId, JSONObject()
                    .put("messages", messages).put("hasMore", cache.hasMore)
                    .put("changeCursor", cache.changeCursor ?: JSONObject.NULL)
                    .put("localReadSequence", cache.localReadSequence)
                    .put("confirmedReadSequence", cache.confirmedReadSequence))
            }
            val conversations = JSONArray(); snapshot.conversations.forEach { conversations.put(it.toJson()) }
            val stories = JSONArray(); snapshot.stories.forEach { stories.put(it.toJson()) }
            val stores = JSONArray(); snapshot.stores.forEach { stores.put(it.toJson()) }
            val storeCart = JSONArray(); snapshot.storeCart.forEach { storeCart.put(it.toJson()) }
            val storeOrders = JSONArray(); snapshot.storeOrders.forEach { storeOrders.put(it.toJson()) }
            val blogs = JSONArray(); snapshot.blogs.forEach { blogs.put(it.toJson()) }
            // This version must match the check in parseSnapshot, or the snapshot loads as null.
            val json = JSONObject()
                .put("version", FORMAT_VERSION)
                .put("user", snapshot.user.toJson())
                .put("conversations", conversations)
                .put("stories", stories)
                .put("stores", stores)
                .put("storeCart", storeCart)
                .put("storeOrders", storeOrders)
                .put("storeCartDeliveryDate", snapshot.storeCartDeliveryDate)
                .put("storeCartDeliveryTime", snapshot.storeCartDeliveryTime)
                .put("storeCartDeliveryAddress", snapshot.storeCartDeliveryAddress)
                .put("storeCartComment", snapshot.storeCartComment)
                .put("blogs", blogs)
                .put("media", snapshot.media.toJson())
                .put("histories", histories).put("updatedAt", snapshot.updatedAt)
            val key = accountKey(directory)
            atomicEncryptedWrite(directory.resolve(SNAPSHOT_FILE), key, json.toString().toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Pairs files with attachmentFiles by position. Each payload is written under its attachment's
     * fileKey, and the entry is written last, so outbox only lists the message once its payloads
     * exist. The message is returned unchanged.
     */
    suspend fun enqueue(accountId: String, message: DesktopOutboxMessage, files: List<File>): DesktopOutboxMessage =
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val directory = requireNotNull(accountDirectory(accountId, create = true))
                val outbox = directory.resolve(OUTBOX_DIRECTORY)
                // encryptFile writes its temp file straight into this folder and does not create
                // parents, so the folder must exist first.
                outbox.mkdirs()
                val key = accountKey(directory)
                // Each source file is stored encrypted under the key of its attachment entry.
                files.zip(message.attachmentFiles).forEach { (file, attachment) ->
                    encryptFile(key, file, outbox.resolve("${attachment.fileKey}.payload"))
                }
                atomicEncryptedWrite(outbox.resolve("${stableName(message.localId)}.entry"), key, message.toJson().toString().toByteArray(Charsets.UTF_8))
                message
            }
        }

    /**
     * Only .entry files are read, so payloads and leftover .tmp files are ignored. One entry that
     * fails to decrypt or parse makes the whole call throw. The order follows listFiles, which the
     * JDK does not define.
     */
    suspend fun outbox(accountId: String): List<DesktopOutboxMessage> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val directory = accountDirectory(accountId, create = false) ?: return@withContext emptyList()
            // listFiles returns null when the outbox folder is missing, and orEmpty turns that
            // into an empty list.
            val entries = directory.resolve(OUTBOX_DIRECTORY).listFiles().orEmpty()
                .filter { it.isFile && it.name.endsWith(".entry") }
            val key = accountKey(directory)
            entries.map { entry -> parseOutbox(JSONObject(String(decryptBytes(key, entry.readBytes()), Charsets.UTF_8))) }
        }
    }

    /**
     * Only rewrites an entry that already exists and returns false otherwise, so a message removed
     * meanwhile is not recreated. Payload files are left as they are.
     */
    suspend fun updateOutbox(accountId: String, value: DesktopOutboxMessage): Boolean = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val directory = accountDirectory(accountId, create = false) ?: return@withContext false
            val metadata = directory.resolve("$OUTBOX_DIRECTORY/${stableName(value.localId)}.entry")
            if (!metadata.isFile) return@withContext false
            val key = accountKey(directory)
            atomicEncryptedWrite(metadata, key, value.toJson().toString().toByteArray(Charsets.UTF_8))
            true
        }
    }

    /**
     * Decrypts one stored payload into a plain temp file for the caller. It fails with an
     * exception when the account folder or the payload is missing.
     */
    suspend fun materializeAttachment(accountId: String, attachment: DesktopOutboxAttachment): File = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val directory = accountDirectory(accountId, create = false)
                ?: error("Офлайн-очередь аккаунта не найдена")
            val source = directory.resolve("$OUTBOX_DIRECTORY/${attachment.fileKey}.payload")
            require(source.isFile) { "Зашифрованная копия исходящего файла не найдена" }
            // Builds the suffix from the text after the last dot, keeping only ASCII letters and
            // digits, at most 10 of them. "photo.JP-G" gives ".JPG", and a name with no dot gives
            // ".tmp".
            val safeSuffix = attachment.originalName.substringAfterLast('.', "")
                .replace(Regex("[^0-9A-Za-z]"), "")
                .take(10)
                .let { if (it.isBlank()) ".tmp" else ".$it" }
            val target = java.nio.file.Files.createTempFile("drabenor-outbox-", safeSuffix).toFile()
            try {
                decryptFile(accountKey(directory), source, target)
                // Deletion is only scheduled for JVM exit, so the caller may remove the file
                // sooner.
                target.deleteOnExit()
                target
            } catch (error: Throwable) {
                target.delete()
                throw error
            }
        }
    }

    /**
     * File.delete just returns false for files already gone, so removing twice is harmless. The
     * entry goes first, so outbox stops listing the message before its payloads are removed.
     */
    suspend fun removeOutbox(accountId: String, value: DesktopOutboxMessage) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val directory = accountDirectory(accountId, create = false) ?: return@withContext
            val outbox = directory.resolve(OUTBOX_DIRECTORY)
            outbox.resolve("${stableName(value.localId)}.entry").delete()
            value.attachmentFiles.forEach { outbox.resolve("${it.fileKey}.payload").delete() }
        }
    }

    /**
     * A version mismatch throws, which loadSnapshot turns into null. Missing arrays default to
     * empty, but user is required.
     */
    private fun parseSnapshot(json: JSONObject): DesktopOfflineSnapshot {
        require(json.optInt("version") == FORMAT_VERSION) { "Неподдерживаемый формат офлайн-кэша" }
        val conversations = json.optJSONArray("conversations") ?: JSONArray()
        val stories = json.optJSONArray("stories") ?: JSONArray()
        val stores = json.optJSONArray("stores") ?: JSONArray()
        val storeCart = json.optJSONArray("storeCart") ?: JSONArray()
        val storeOrders = json.optJSONArray("storeOrders") ?: JSONArray()
        val blogs = json.optJSONArray("blogs") ?: JSONArray()
        val histories = json.optJSONObject("histories") ?: JSONObject()
        val parsedHistories = buildMap {
            // History values that are not JSON objects are skipped.
            histories.keys().forEach { conversationId ->
                val value = histories.optJSONObject(conversationId) ?: return@forEach
                val messagesJson = value.optJSONArray("messages") ?: JSONArray()
                val messages = List(messagesJson.length()) { messagesJson.getJSONObject(it).parseMessage() }
                // changeCursor becomes null when absent or JSON null, matching how saveSnapshot
                // writes a null cursor. Both read sequences default to 0.
                put(conversationId, DesktopCachedHistory(messages, value.optBoolean("hasMore"),
                    if (value.has("changeCursor") && !value.isNull("changeCursor")) value.optLong("changeCursor") else null,
                    value.optLong("localReadSequence"), value.optLong("confirmedReadSequence")))
            }
        }
        return DesktopOfflineSnapshot(
            user = json.getJSONObject("user").parseUser(),
            conversations = List(conversations.length()) { conversations.getJSONObject(it).parseConversation() },
            stories = List(stories.length()) { stories.getJSONObject(it).parseStory() },
            stores = List(stores.length()) { stores.getJSONObject(it).parseStore() },
            storeCart = List(storeCart.length()) {
                val line = storeCart.getJSONObject(it)
                val ids = line.optJSONArray("componentIds") ?: JSONArray()
                // Quantity defaults to 1.0. componentIds becomes a set, so duplicates collapse,
                // and a non-numeric id reads as 0 through optInt.
                PalStoreCartLine(line.optInt("storeId"), line.getJSONObject("product").parseStoreProduct(),
                    line.optDouble("quantity", 1.0), List(ids.length()) { index -> ids.optInt(index) }.toSet())
            },
            storeOrders = List(storeOrders.length()) { storeOrders.getJSONObject(it).parseStoreOrder() },
            storeCartDeliveryDate = json.optString("storeCartDeliveryDate"),
            storeCartDeliveryTime = json.optString("storeCartDeliveryTime"),
            storeCartDeliveryAddress = json.optString("storeCartDeliveryAddress"),
            storeCartComment = json.optString("storeCartComment"),
            blogs = List(blogs.length()) { blogs.getJSONObject(it).parseBlog() },
            media = json.optJSONObject("media")?.parseMediaPage() ?: PalMediaPage(emptyList(), false, 0),
            histories = parsedHistories,
            updatedAt = json.optString("updatedAt"))
    }

    /**
     * Produces version 1, which is what parseOutbox requires. A null poll is written as
     * JSONObject.NULL, which optJSONObject later reads back as null.
     */
    private fun DesktopOutboxMessage.toJson(): JSONObject {
        val files = JSONArray()
        attachmentFiles.forEach { file ->
            files.put(JSONObject().put("fileKey", file.fileKey).put("originalName", file.originalName)
                .put("presentation", file.presentation).put("spoiler", file.spoiler)
                .put("size", file.size).put("sha256", file.sha256))
        }
        val poll = poll?.let {
            JSONObject().put("question", it.question).put("options", JSONArray(it.options))
                .put("publicVoters", it.publicVoters).put("audienceScope", it.audienceScope)
        } ?: JSONObject.NULL
        return JSONObject()
            .put("version", 1).put("localId", localId).put("clientId", clientId)
            .put("conversationId", conversationId).put("text", text)
            .put("entities", textEntitiesJson(entities)).put("attachmentFiles", files)
            .put("replyToId", replyToId ?: JSONObject.NULL)
            .put("sourceMessageId", sourceMessageId ?: JSONObject.NULL)
            .put("sourceQuoteText", sourceQuoteText ?: JSONObject.NULL)
            .put("supplementToId", supplementToId ?: JSONObject.NULL)
            .put("mediaLayout", mediaLayout).put("scheduledAt", scheduledAt ?: JSONObject.NULL)
            .put("poll", poll).put("textBackgroundId", textBackgroundId ?: JSONObject.NULL)
            .put("threadPostId", threadPostId ?: JSONObject.NULL)
            .put("state", state).put("attempts", attempts)
            .put("nextAttemptAt", nextAttemptAt).put("createdAt", createdAt)
    }

    /**
     * Absent fields fall back to defaults: name "Файл", presentation "standard", mediaLayout
     * "grid", state "queued" and audienceScope "all". Entities that are not objects are dropped.
     * localId, clientId, conversationId and each fileKey are required.
     */
    private fun parseOutbox(json: JSONObject): DesktopOutboxMessage {
        require(json.optInt("version") == 1) { "Неподдерживаемый формат outbox" }
        val entities = json.optJSONArray("entities") ?: JSONArray()
        val files = json.optJSONArray("attachmentFiles") ?: JSONArray()
        val pollJson = json.optJSONObject("poll")
        return DesktopOutboxMessage(
            localId = json.getString("localId"), clientId = json.getString("clientId"),
            conversationId = json.getString("conversationId"), text = json.optString("text"),
            entities = List(entities.length()) { index ->
                val entity = entities.optJSONObject(index)
                entity?.parseTextEntity()
            }.filterNotNull(),
            attachmentFiles = List(files.length()) {
                val item = files.getJSONObject(it)
                DesktopOutboxAttachment(item.getString("fileKey"), item.optString("originalName", "Файл"),
                    item.optString("presentation", "standard"), item.optBoolean("spoiler"), item.optLong("size"), item.optString("sha256"))
            },
            replyToId = json.nullableString("replyToId"), sourceMessageId = json.nullableString("sourceMessageId"),
            sourceQuoteText = json.nullableString("sourceQuoteText"), supplementToId = json.nullableString("supplementToId"),
            mediaLayout = json.optString("mediaLayout", "grid"), scheduledAt = json.nullableString("scheduledAt"),
            poll = pollJson?.let {
                PalPollDraft(it.optString("question"), (it.optJSONArray("options") ?: JSONArray()).strings(), it.optBoolean("publicVoters"), it.optString("audienceScope", "all"))
            }, textBackgroundId = json.nullableString("textBackgroundId"),
            threadPostId = json.nullableString("threadPostId"), state = json.optString("state", "queued"),
            attempts = json.optInt("attempts"), nextAttemptAt = json.optLong("nextAttemptAt"),
            createdAt = json.optString("createdAt"))
    }

    /**
     * With create false this yields null for a missing folder. With create true it can still yield
     * null if mkdirs fails, which is why writers wrap it in requireNotNull.
     */
    private fun accountDirectory(accountId: String, create: Boolean): File? {
        val directory = root.resolve("account-${stableName(accountId)}")
        if (create) directory.mkdirs()
        return directory.takeIf(File::isDirectory)
    }

    /**
     * Loads the DPAPI-protected key and requires it to be 32 bytes, or creates one on first use.
     * DPAPI ties the stored key to the Windows user. If the key file is lost, a new key is
     * generated and existing records no longer decrypt.
     */
    private fun accountKey(directory: File): ByteArray {
        val keyFile = directory.resolve(KEY_FILE)
        if (keyFile.isFile) {
            val protected = java.util.Base64.getDecoder().decode(keyFile.readText(Charsets.US_ASCII).trim())
            return Crypt32Util.cryptUnprotectData(protected).also { require(it.size == KEY_BYTES) }
        }
        val key = ByteArray(KEY_BYTES).also(random::nextBytes)
        val encoded = java.util.Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(key))
        // Written through atomicWrite so a reader never sees a half-written key file.
        atomicWrite(keyFile.toPath(), encoded.toByteArray(Charsets.US_ASCII))
        return key
    }

    private fun atomicEncryptedWrite(target: File, key: ByteArray, plaintext: ByteArray) {
        val encrypted = encryptBytes(key, plaintext)
        atomicWrite(target.toPath(), encrypted)
    }

    /**
     * Writes to a uniquely named sibling and then moves it over the target. If the file system
     * rejects an atomic move, a plain replace is used instead. The finally step removes the temp
     * file only when the move did not happen, and it does nothing after a successful move.
     */
    private fun atomicWrite(target: Path, bytes: ByteArray) {
        Files.createDirectories(target.parent)
        val temporary = target.resolveSibling("${target.fileName}.${UUID.randomUUID()}.tmp")
        try {
            Files.write(temporary, bytes)
            runCatching {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING) }
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    // Layout: MAGIC, then the IV, then the AES-GCM ciphertext with its tag.
    private fun encryptBytes(key: ByteArray, plaintext: ByteArray): ByteArray {
        // A fresh random 12-byte IV is used for every write. GCM requires that an IV is never
        // reused with the same key.
        val iv = ByteArray(GCM_IV_BYTES).also(random::nextBytes)
        val cipher = cipher(Cipher.ENCRYPT_MODE, key, iv)
        return MAGIC + iv + cipher.doFinal(plaintext)
    }

    /**
     * The size check requires at least one byte beyond MAGIC and the IV. doFinal verifies the
     * 128-bit tag and throws on a wrong key, altered bytes or a different AAD.
     */
    private fun decryptBytes(key: ByteArray, encrypted: ByteArray): ByteArray {
        require(encrypted.size > MAGIC.size + GCM_IV_BYTES) { "Повреждён зашифрованный файл" }
        require(encrypted.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "Неизвестный формат шифрования" }
        val iv = encrypted.copyOfRange(MAGIC.size, MAGIC.size + GCM_IV_BYTES)
        return cipher(Cipher.DECRYPT_MODE, key, iv)
            .doFinal(encrypted.copyOfRange(MAGIC.size + GCM_IV_BYTES, encrypted.size))
    }

    /**
     * Streams the source so large attachments are never held in memory, producing the same layout
     * as encryptBytes. The temp file is deleted in finally if the move did not take place.
     */
    private fun encryptFile(key: ByteArray, source: File, target: File) {
        val iv = ByteArray(GCM_IV_BYTES).also(random::nextBytes)
        val temporary = target.resolveSibling("${target.name}.${UUID.randomUUID()}.tmp")
        try {
            temporary.outputStream().buffered().use { raw ->
                raw.write(MAGIC)
                raw.write(iv)
                // Closing this stream finishes the cipher and appends the GCM tag. The use block
                // must end before the move, or the payload would lack its tag.
                CipherOutputStream(raw, cipher(Cipher.ENCRYPT_MODE, key, iv)).use { encrypted ->
                    source.inputStream().buffered().use { it.copyTo(encrypted) }
                }
            }
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            temporary.delete()
        }
    }

    /**
     * Reads MAGIC and the IV from the head of the file and then streams the rest through the
     * cipher. The tag is checked only as the stream ends, so a failure can leave partial output in
     * target, which materializeAttachment deletes.
     */
    private fun decryptFile(key: ByteArray, source: File, target: File) {
        source.inputStream().buffered().use { raw ->
            val magic = raw.readNBytes(MAGIC.size)
            require(magic.contentEquals(MAGIC)) { "Неизвестный формат шифрования" }
            val iv = raw.readNBytes(GCM_IV_BYTES)
            require(iv.size == GCM_IV_BYTES) { "Повреждён зашифрованный файл" }
            CipherInputStream(raw, cipher(Cipher.DECRYPT_MODE, key, iv)).use { decrypted ->
                target.outputStream().buffered().use { decrypted.copyTo(it) }
            }
        }
    }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit tag is used, and the fixed AAD is bound into every record and payload.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(AAD)
        }

    /**
     * Keeps the first 40 hex characters (160 bits) of the SHA-256 digest. Equal input always maps
     * to the same file name.
     */
    private fun stableName(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }.take(40)

    private companion object {
        const val FORMAT_VERSION = 1
        const val KEY_BYTES = 32
        const val GCM_IV_BYTES = 12
        const val SNAPSHOT_FILE = "snapshot.enc"
        const val KEY_FILE = "account-key.dpapi"
        const val OUTBOX_DIRECTORY = "outbox"
        // Caps how many messages each conversation keeps in the snapshot.
        const val MAX_MESSAGES_PER_CONVERSATION = 400
        // A marker checked at the start of every encrypted record and payload.
        val MAGIC = byteArrayOf('P'.code.toByte(), 'C'.code.toByte(), 'O'.code.toByte(), '1'.code.toByte())
        val AAD = "drabenor-windows-offline-v1".toByteArray(Charsets.US_ASCII)
    }
}
