/*
 * Turns phone numbers into a "+digits" form and SHA-256 hex hashes, searches, merges and edits the
 * imported desktop contact list, and cuts lists into pages. mergeDesktopContacts does the core
 * work. editDesktopContact removes the original entry, checks the replacement and sends it back
 * through the merge. canonicalContact puts a single contact through the same merge so it matches
 * the stored entries. Invalid input makes require or throw raise IllegalArgumentException with a
 * message shown to the user.
 */
package drabenor.windows.model

import java.security.MessageDigest
import java.util.HexFormat

const val CONTACTS_PAGE_SIZE = 100

// Ten-digit numbers and eleven-digit numbers starting with 8 are treated as +7 numbers.
fun normalizeDrabeNorPhone(value: String): String? {
    var digits = value.filter { it in '0'..'9' }
    // A leading "00" is dropped only when more than four digits are present, so "0044…" becomes
    // "44…".
    if (digits.startsWith("00") && digits.length > 4) digits = digits.drop(2)
    if (digits.length == 11 && digits.startsWith('8')) digits = "7" + digits.drop(1)
    if (digits.length == 10) digits = "7$digits"
    // Example: "8 (912) 345-67-89" gives the digits 89123456789, which become 79123456789 and then
    // "+79123456789". Any result outside 8 to 15 digits gives null.
    return if (digits.length in 8..15) "+$digits" else null
}

/**
 * The hash is taken from the normalized form, so different spellings of one number give the same
 * hash. A number that cannot be normalized gives null.
 */
fun drabeNorPhoneHash(value: String): String? = normalizeDrabeNorPhone(value)?.let { phone ->
    HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256")
            .digest(phone.toByteArray(Charsets.UTF_8)),
    )
}

fun desktopContactMatchesQuery(contact: WindowsImportedContact, query: String, matches: Map<String, PalContactMatch>): Boolean {
    val value = query.trim()
    if (value.isEmpty()) return true
    if (contact.name.contains(value, ignoreCase = true)) return true
    // The query counts as a phone search only if it holds just digits and "+()- .". Its digits are
    // then matched as a substring of the stored phones, so "912-345" matches "+79123456789".
    val digits = value.takeIf { item -> item.all { it.isDigit() || it in "+()- ." } }?.filter(Char::isDigit)
    if (!digits.isNullOrEmpty() && contact.phones.any { it.contains(digits) }) return true
    if (contact.profileLinks.values.any { it.contains(value, ignoreCase = true) }) return true
    // Each phone hash is looked up in matches. A leading "@" is stripped from both the handle and
    // the query before they are compared.
    return contact.phoneHashes.mapNotNull(matches::get).any { match ->
        match.user.handle.removePrefix("@").contains(value.removePrefix("@"), ignoreCase = true) ||
            match.user.displayName.contains(value, ignoreCase = true)
    }
}

fun mergeDesktopContacts(
    existing: List<WindowsImportedContact>,
    additions: List<WindowsImportedContact>,
): List<WindowsImportedContact> {
    require(existing.size + additions.size <= 60000) { "Слишком много контактов" }
    // records maps an id to a merged contact, owners maps a normalized phone to its id, and
    // profileOwners maps a profile URL to its id.
    val records = linkedMapOf<Int, WindowsImportedContact>()
    val owners = linkedMapOf<String, Int>()
    val profileOwners = linkedMapOf<String, Int>()
    var nextId = 0
    (existing + additions).forEach { raw ->
        val phones = raw.phones.mapNotNull(::normalizeDrabeNorPhone).distinct()
        val links = normalizeContactProfileLinks(raw.profileLinks)
        require(phones.isNotEmpty() || links.isNotEmpty()) {
            "У контакта нет корректного номера или ссылки на профиль"
        }
        // A contact that shares any phone or link with merged records joins all of them. If A has
        // phone 1, B has phone 2 and C has both, then C folds A and B into one record.
        val linked = (phones.mapNotNull(owners::get) + links.values.mapNotNull(profileOwners::get)).distinct()
        val previous = linked.mapNotNull(records::get)
        val combined = previous.flatMap(WindowsImportedContact::phones).plus(phones).distinct()
        val name = raw.name.trim().replace(Regex("[\\r\\n\\t]+"), " ").take(160)
            .takeIf { it.isNotBlank() && it != "Контакт" } ?: previous.firstOrNull()?.name ?: "Контакт"
        val id = linked.firstOrNull() ?: nextId++
        linked.forEach(records::remove)
        val mergedLinks = (previous.flatMap { it.profileLinks.entries } + links.entries)
            .groupBy({ it.key }, { it.value })
        // Merged records holding two different URLs for the same service are rejected.
        require(mergedLinks.values.all { it.distinct().size == 1 }) {
            "У контакта разные ссылки на профиль одного сервиса. Измените ссылку в карточке контакта."
        }
        // Later maps override earlier ones per service, and the check above makes those values
        // equal.
        val contactLinks = previous.fold(emptyMap<String, String>()) { acc, item -> acc + item.profileLinks } + links
        records[id] = WindowsImportedContact(
            name,
            combined,
            combined.map { phone -> requireNotNull(drabeNorPhoneHash(phone)) },
            contactLinks,
        )
        combined.forEach { owners[it] = id }
        // Links of absorbed records are unregistered before the merged links are registered again.
        // owners needs no removal because combined covers all earlier phones.
        previous.flatMap { it.profileLinks.values }.forEach(profileOwners::remove)
        contactLinks.values.forEach { profileOwners[it] = id }
        // Checked after each contact, so the limit of 30000 distinct phones fails early.
        require(owners.size <= 30000) { "Слишком много контактов" }
    }
    val result = records.values.toList()
    require(result.size <= 30000) { "Слишком много контактов" }
    val globalLinks = result.flatMap { it.profileLinks.values }
    // No profile URL may belong to two contacts.
    require(globalLinks.distinct().size == globalLinks.size) { "Этот профиль уже добавлен к другому контакту" }
    // The output is sorted by name, ignoring case, not kept in input order.
    return result.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
}

fun normalizeContactProfileLinks(links: Map<String, String>): Map<String, String> {
    // Blank values are dropped. Any other value must parse as a profile of that same service and
    // is stored as the parsed URL.
    require(links.keys.all(contactProfileServices::contains)) { "Неизвестный сервис контакта" }
    return links.mapNotNull { (service, value) ->
        if (value.isBlank()) return@mapNotNull null
        val profile = parseContactProfile(value)?.takeIf { it.service == service }
            ?: throw IllegalArgumentException("Нужна ссылка на профиль ${if (service == "VK") "ВК" else service}")
        service to profile.url
    }.toMap()
}

fun editDesktopContact(
    existing: List<WindowsImportedContact>,
    original: WindowsImportedContact?,
    replacement: WindowsImportedContact?,
): List<WindowsImportedContact> {
    // The original is canonicalized so it can be found with indexOf among the merged entries. A
    // null original adds a new contact, and a null replacement deletes one.
    val expected = original?.canonicalContact()
    val removeAt = expected?.let { value -> existing.indexOf(value) }
    require(removeAt == null || removeAt >= 0) {
        "Контакт изменён или удалён. Откройте его заново."
    }
    val base = existing.filterIndexed { index, _ -> removeAt == null || index != removeAt }
    if (replacement == null) {
        require(original != null)
        return base
    }
    val candidate = replacement.canonicalContact()
    // Phones and links already used by another contact are rejected here instead of merged, as
    // import would do.
    require(base.none { item -> item.phones.any(candidate.phones::contains) }) {
        "Этот номер уже добавлен к другому контакту"
    }
    require(base.none { item -> item.profileLinks.values.any(candidate.profileLinks.values::contains) }) {
        "Этот профиль уже добавлен к другому контакту"
    }
    return mergeDesktopContacts(base, listOf(candidate))
}

fun contactEditorValue(name: String, phonesText: String, vk: String, max: String): WindowsImportedContact {
    val title = name.trim().also {
        require(it.isNotBlank() && it.length <= 160 && it.none(Char::isISOControl)) { "Введите имя контакта, не более 160 символов" }
    }
    require(phonesText.length <= 8000) { "Слишком много номеров" }
    // Entries are split on newline, ';' or ','. Each entry must have at most 80 characters and
    // contain only an optional "+" or "00" prefix, then digits and "() .-".
    val phones = phonesText.split('\n', ';', ',').map(String::trim).filter(String::isNotEmpty).map { phone ->
        require(phone.length <= 80 && phone.matches(Regex("(?:\\+|00)?[0-9() .-]+"))) { "Проверьте номер телефона" }
        normalizeDrabeNorPhone(phone) ?: throw IllegalArgumentException("Проверьте номер телефона")
    }.distinct()
    require(phones.size <= 100) { "Слишком много номеров" }
    val links = normalizeContactProfileLinks(mapOf("VK" to vk, "MAX" to max))
    require(phones.isNotEmpty() || links.isNotEmpty()) {
        "Укажите номер телефона или ссылку на профиль ВК/MAX"
    }
    return WindowsImportedContact(title, phones, phones.map { phone -> requireNotNull(drabeNorPhoneHash(phone)) }, links)
}

fun <T> desktopContactPage(items: List<T>, requestedPage: Int): DesktopContactPage<T> {
    // Ceiling division, with at least one page. 250 items give 3 pages, and a requested page 5 is
    // clamped to page 2, which holds items 200 to 249.
    val count = ((items.size + CONTACTS_PAGE_SIZE - 1) / CONTACTS_PAGE_SIZE).coerceAtLeast(1)
    val page = requestedPage.coerceIn(0, count - 1)
    val start = page * CONTACTS_PAGE_SIZE
    return DesktopContactPage(items.subList(start, minOf(start + CONTACTS_PAGE_SIZE, items.size)), page, count, items.size)
}

/**
 * This normalizes, dedupes, hashes and validates one contact the same way imported contacts are.
 */
private fun WindowsImportedContact.canonicalContact(): WindowsImportedContact =
    mergeDesktopContacts(emptyList(), listOf(this)).single()
