/*
 * Queues an outgoing message under the store's lock, first requiring the file count to match the
 * attachment metadata. Each source must still exist, is encrypted into its payload, and the entry
 * is written last. On any failure, every file written so far is deleted before the error is
 * rethrown, so no partial queue item is left behind.
 */
package drabenor.windows.data

import java.io.File

private class DesktopOfflineStoreEnqueue(
    private val files: List<File>, private val message: DesktopOutboxMessage, private val store: DesktopOfflineStore, private val accountId: String
) { suspend operator fun invoke(): DesktopOutboxMessage = synchronized(store.lock) { require(files.size == message.attachmentFiles.size) { "Метаданные исходящих файлов не совпадают" }
    val directory = requireNotNull(store.accountDirectory(accountId, true)); val outbox = directory.resolve("outbox").apply { mkdirs() }; val key = store.accountKey(directory); val written = ArrayList<File>()
    try { files.forEachIndexed { index, source -> require(source.isFile) { "Исходящий файл больше недоступен: ${source.name}" }; val target = outbox.resolve("${message.attachmentFiles[index].fileKey}.payload"); store.encryptFile(key, source, target); written += target }
    val target = outbox.resolve("${store.stableName(message.localId)}.entry"); store.atomicEncryptedWrite(target, key, store.toJson(message).toString().toByteArray(Charsets.UTF_8)); written += target; message
    } catch (error: Throwable) { written.forEach { it.delete() }; throw error } } }
