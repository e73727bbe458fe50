/*
 * Builds the files a draft sends as attachments. Each writer first makes its own uniquely named
 * hidden folder under the draft cache root, then writes one file into it: a vCard 3.0 contact or a
 * JSON location record. Both the folder and the file are marked for deletion when the JVM exits.
 * Contact inputs are trimmed, de-duplicated, escaped and turned into a file-system-friendly name,
 * while parseCoordinate reads user-typed numbers that use either a comma or a dot as the decimal
 * separator.
 */
package drabenor.windows.swing

import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

import org.json.JSONObject

import drabenor.windows.data.clipboardDraftCacheRoot

internal fun createOutgoingDraftDirectory(kind: String, rootDirectory: File = clipboardDraftCacheRoot()): File {
    // mkdirs returns false when the folder already exists, so success is checked with isDirectory
    // instead.
    rootDirectory.mkdirs()
    require(rootDirectory.isDirectory) { "Не удалось подготовить локальную папку вложений" }
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
    // The UUID keeps two drafts made in the same second apart, so a false result from mkdirs below
    // means a real failure, not a name clash.
    val directory = rootDirectory.resolve(".draft-$kind-$stamp-${UUID.randomUUID()}")
    require(directory.mkdirs()) { "Не удалось подготовить локальное вложение" }
    // deleteOnExit runs in reverse order of registration, so files registered later inside this
    // folder are removed first, leaving it empty enough to delete.
    directory.deleteOnExit()
    return directory
}

internal fun writeContactAttachment(
    name: String,
    phone: String,
    email: String,
    rootDirectory: File = clipboardDraftCacheRoot(),
): File =
    writeContactAttachment(name, listOf(phone), listOf(email), emptyList(), rootDirectory)

internal fun writeContactAttachment(
    name: String,
    phones: List<String>,
    emails: List<String> = emptyList(),
    links: List<String> = emptyList(),
    rootDirectory: File = clipboardDraftCacheRoot(),
): File {
    val cleanName = name.trim().ifBlank { "Контакт ПалКонт" }
    val cleanPhones = phones.map(String::trim).filter(String::isNotBlank).distinct()
    val cleanEmails = emails.map(String::trim).filter(String::isNotBlank).distinct()
    // At least one phone, email or link must be given, otherwise an IllegalArgumentException is
    // thrown before anything is written.
    require(cleanPhones.isNotEmpty() || cleanEmails.isNotEmpty() || links.isNotEmpty()) { "Укажите телефон или электронную почту" }
    val lines = buildList {
        add("BEGIN:VCARD")
        add("VERSION:3.0")
        add("FN:${escapeVCard(cleanName)}")
        cleanPhones.forEach { add("TEL;TYPE=CELL:${escapeVCard(it)}") }
        cleanEmails.forEach { add("EMAIL;TYPE=INTERNET:${escapeVCard(it)}") }
        links.distinct().forEach { add("URL:${escapeVCard(it)}") }
        add("END:VCARD")
    }
    // Control and reserved path characters become underscores and the result is cut to 80
    // characters, so "A/B: C" becomes "A_B_ C".
    val safeName = cleanName
        .replace(Regex("[\\p{Cntrl}\\\\/:*?\"<>|]"), "_")
        .take(80)
        .ifBlank { "Контакт" }
    val file = createOutgoingDraftDirectory("contact", rootDirectory).resolve("${safeName}_${System.currentTimeMillis()}.vcf")
    // vCard lines end with CRLF, including one after END:VCARD.
    file.writeText(lines.joinToString("\r\n", postfix = "\r\n"), Charsets.UTF_8)
    file.deleteOnExit()
    return file
}

/**
 * Writes the coordinates as a `drabenor.location.v1` JSON attachment in a fresh
 * draft directory.
 */
internal fun writeLocationAttachment(
    latitude: Double,
    longitude: Double,
    rootDirectory: File = clipboardDraftCacheRoot(),
    accuracyMeters: Double = 0.0,
    capturedAt: Instant = Instant.now(),
): File {
    // Both ranges are inclusive, and NaN fails them because every comparison with it is false.
    require(latitude in -90.0..90.0) { "Широта должна быть от −90 до 90" }
    require(longitude in -180.0..180.0) { "Долгота должна быть от −180 до 180" }
    require(accuracyMeters.isFinite() && accuracyMeters >= 0.0) { "Некорректная точность геопозиции" }
    val payload =
        JSONObject().put("type", "drabenor.location.v1").put("latitude", latitude).put("longitude", longitude)
            .put("accuracyMeters", accuracyMeters).put("capturedAt", capturedAt.toString())
    val file =
        createOutgoingDraftDirectory("location", rootDirectory)
            .resolve("Местоположение_${System.currentTimeMillis()}.drabenor-location.json")
    // The JSON is pretty-printed with a two-space indent.
    file.writeText(payload.toString(2), Charsets.UTF_8)
    file.deleteOnExit()
    return file
}

/**
 * " 55,75 " parses as 55.75, while text that is not a number throws IllegalStateException with the
 * title in its message.
 */
internal fun parseCoordinate(value: String, title: String): Double =
    value.trim().replace(',', '.').toDoubleOrNull() ?: error("Введите $title числом")

/**
 * Backslashes are doubled before any escape backslashes are added, so those escapes are not
 * doubled again. For example, "a;b", a line break and "c" become a\;b\nc.
 */
private fun escapeVCard(value: String): String =
    value
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace("\\", "\\\\")
        .replace("\n", "\\n")
        .replace(";", "\\;")
        .replace(",", "\\,")
