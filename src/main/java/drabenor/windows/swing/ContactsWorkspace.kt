/*
 * Reads vCard files into imported contacts and shows a non-modal contacts dialog that combines the
 * account's saved phone book, the registered users matched to its phone hashes, and a searchable
 * user directory. parseVCardContacts runs on a SwingWorker thread and passes its list to the
 * controller, whose book result replaces the contact list and then starts a hash match. Dialog
 * state is held in local variables captured by closures, and render rebuilds the whole list from
 * them after each change. Two generation counters, together with isCurrent, make late callbacks
 * from superseded requests, a closed dialog or a changed account do nothing.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.filechooser.FileNameExtensionFilter

import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.buildDrabeNorInvitation
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalContactMatch
import drabenor.windows.model.PalUser
import drabenor.windows.model.ParsedContactProfile
import drabenor.windows.model.WindowsImportedContact
import drabenor.windows.model.desktopContactMatchesQuery
import drabenor.windows.model.desktopContactPage
import drabenor.windows.model.normalizeDrabeNorPhone
import drabenor.windows.model.drabeNorPhoneHash
import drabenor.windows.model.palSearchDebounceMillis
import drabenor.windows.model.parseContactProfile
import drabenor.windows.model.parsePalSearchInput
import drabenor.windows.state.DesktopContactBookResult
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * Parses .vcf files into contacts that have at least one normalized phone or profile link, and
 * throws IllegalArgumentException with a user-facing message when a limit is exceeded or a card is
 * ambiguous. A single failing file or card aborts the whole import, so no partial list is
 * returned.
 */
internal fun parseVCardContacts(files: List<File>): List<WindowsImportedContact> {
    // Checks the limits up front from reported file lengths: at most 100 files and 20 MiB (20 ×
    // 1024 × 1024 = 20,971,520 bytes) in total.
    require(files.size <= 100 &&
        files.sumOf(File::length) <= 20_971_520L) {
        "Телефонная книга слишком большая"
    }

    // Shared read budget for all files. The lengths checked above can change before reading, so
    // each file is also capped by what is left of this budget.
    var remainingBytes = 20_971_520

    // Reads one file within maxBytes, keeps only the fields it needs, splits the kept lines into
    // cards and turns each card into a contact.
    fun parseFile(file: File, maxBytes: Int): List<WindowsImportedContact> {
        // Directories, missing files and files without a vcf extension (compared ignoring case)
        // are skipped without an error.
        if (!file.isFile || !file.extension.equals("vcf", true)) return emptyList()
        // Reads one byte more than allowed, so a file that grew past the budget is detected by
        // size instead of being silently cut off.
        val bytes = file.inputStream().use { input ->
            input.readNBytes(maxBytes + 1)
        }
        require(bytes.size <= maxBytes) { "Телефонная книга слишком большая" }
        // Example: with 20,971,520 bytes left, a first file of 1,000 bytes leaves 20,970,520 for
        // the next file.
        remainingBytes -= bytes.size
        // Field name without parameters or group prefix: "item1.TEL;TYPE=CELL:+123" gives
        // "item1.TEL;TYPE=CELL", then "item1.TEL", then "TEL".
        fun key(line: String) = line.substringBefore(':').substringBefore(';').substringAfterLast('.')
        // Everything after the first colon, so colons inside a URL value stay intact.
        fun value(line: String) = line.substringAfter(':')
        // Joins folded continuation lines and keeps only the fields used below.
        val unfolded = buildList {
            // Holds the logical line being built, or null when the last physical line was a field
            // that is not kept. Continuations of dropped fields are therefore discarded as well.
            var current: StringBuilder? = null
            fun flush() {
                current?.let { add(it.toString()) }
                current = null
            }
            // lineSequence splits on \n, \r\n and \r. The interrupt check lets
            // SwingWorker.cancel(true) stop a long parse with an IllegalStateException.
            String(bytes, Charsets.UTF_8).lineSequence().forEach { raw ->
                check(!Thread.currentThread().isInterrupted) { "Импорт отменён" }
                // A line starting with a space or tab continues the previous logical line. Only
                // its first character is dropped, and the joined line may not exceed 2,048
                // characters.
                if (raw.startsWith(" ") || raw.startsWith("\t")) {
                    current?.let { existing ->
                        require(existing.length + raw.length <= 2_048) { "Некорректная строка контакта" }
                        existing.append(raw.drop(1))
                    }
                    return@forEach
                }
                flush()
                val fieldKey = key(raw).uppercase()
                // Only card boundaries, the formatted name, phones and profile URLs are kept, and
                // each kept line is limited to 2,048 characters before any folding is joined.
                if (fieldKey in setOf("BEGIN", "END", "FN", "TEL", "URL", "X-SOCIALPROFILE")) {
                    require(raw.length <= 2_048) { "Некорректная строка контакта" }
                    current = StringBuilder(raw)
                }
            }
            flush()
        }
        // A BEGIN:VCARD line starts a fresh card and END:VCARD stores a copy of it. A card with no
        // END line is never stored, so a truncated last card yields no contact.
        val cards = mutableListOf<List<String>>()
        var card = mutableListOf<String>()
        for (line in unfolded) {
            if (line.equals("BEGIN:VCARD", true)) card = mutableListOf()
            card.add(line)
            if (line.equals("END:VCARD", true)) {
                cards.add(card.toList())
            }
        }
        // The name is the first non-blank FN value with escaped commas and semicolons restored.
        // Otherwise a fixed placeholder name is used.
        return cards.mapNotNull { lines ->
            val name = lines.firstNotNullOfOrNull { line ->
                if (key(line).equals("FN", true)) value(line).replace("\\,", ",").replace("\\;", ";").trim().takeIf(String::isNotBlank)
                else null
            } ?: "Контакт"
            // "tel:" is removed only in lower case. Numbers that normalizeDrabeNorPhone rejects
            // become null and are dropped, and numbers that repeat after normalizing are merged.
            val phones = lines.mapNotNull { line ->
                if (key(line).equals("TEL", true)) value(line).removePrefix("tel:").normalizeDrabeNorPhone()
                else null
            }.distinct()
            // URL and X-SOCIALPROFILE values go through parseContactProfile, and values it returns
            // null for are dropped.
            val profileLinks = lines.mapNotNull { line ->
                if (key(line).uppercase() !in setOf("URL", "X-SOCIALPROFILE")) return@mapNotNull null
                val raw = value(line)
                parseContactProfile(raw)
            }
            // Keeps one URL per service. Two different URLs for the same service throw and stop
            // the import, while the same URL repeated is accepted.
            val profiles = profileLinks.groupBy(ParsedContactProfile::service).mapValues { (service, links) ->
                require(links.map(ParsedContactProfile::url).distinct().size == 1) {
                    "У контакта несколько профилей $service. Уточните ссылку в файле."
                }
                links.first().url
            }
            // Cards with neither a usable phone nor a profile are skipped rather than imported
            // with a name only.
            if (phones.isEmpty() && profiles.isEmpty()) return@mapNotNull null
            // Names are cut to 160 characters. Phones for which drabeNorPhoneHash returns null get
            // no hash, so phoneHashes can be shorter than phones.
            WindowsImportedContact(
                name = name.take(160),
                phones = phones,
                phoneHashes = phones.mapNotNull(::drabeNorPhoneHash),
                profileLinks = profiles,
            )
        }
    }
    // Files are parsed in order, so each one receives the budget left after the previous files.
    // Duplicates across and within files are removed when the lowercased name, the phone list and
    // the profile map are all equal.
    val destination = files.flatMap { file ->
        parseFile(file, remainingBytes)
    }.distinctBy { Triple(it.name.lowercase(), it.phones, it.profileLinks) }
    // Caps the result at 30,000 contacts and 30,000 distinct phone hashes. The hash count is taken
    // after de-duplication, so shared numbers count once.
    require(destination.size <= 30_000 &&
        destination.flatMap(WindowsImportedContact::phoneHashes).distinct().size <= 30_000) { "Слишком много контактов" }
    return destination
}

/** Invitation text for a contact without a DrabeNor profile. */
internal fun drabeNorInvitationText(inviterDisplayName: String): String = buildDrabeNorInvitation(
    inviterDisplayName = inviterDisplayName,
    link = "https://app.example",
    translate = DesktopI18n::text,
).text

/**
 * Opens the contacts dialog for the current session. Loading of the directory and the book starts
 * only after the window is shown, and the import and add buttons stay disabled until a book result
 * arrives.
 */
internal fun showContactsWorkspace(parent: Component, controller: DesktopController) {
    val shell = secondaryDialog(parent, "Контакты", width = 820, height = 720, modal = false)
    shell.dialog.minimumSize = Dimension(640, 500)
    // The session at open time is captured through DesktopSessionFence, and every later callback
    // compares against it through isCurrent.
    val boundSession = controller.session
    val boundAccount = boundSession?.let { DesktopSessionFence.capture(it) }
    var closed = false
    // directoryGeneration orders directory searches. importGeneration is shared by matching, book
    // loads, removals, edits and vCard imports, so starting any of them invalidates the pending
    // callbacks of the others.
    var directoryGeneration = 0L
    var importGeneration = 0L
    // The last started vCard parse, kept so a new import or closing the dialog can cancel it.
    var importWorker: SwingWorker<*, *>? = null
    val search = JTextField().apply {
        putClientProperty("JTextField.placeholderText", "Имя, @адрес или телефон")
        preferredSize = Dimension(420, 38)
        font = palFont(15)
        accessibleContext.accessibleName = "Поиск контактов"
    }
    val list = ScrollableColumn().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(4, 2, 12, 2)
    }
    val listScroll = scrollPane(list)
    // Zero-based page indexes for the contact section and the directory section. Search edits
    // reset both to zero.
    var contactsPage = 0
    var usersPage = 0
    var contacts = emptyList<WindowsImportedContact>()
    var matches = emptyMap<String, PalContactMatch>()
    var directory = emptyList<PalUser>()
    var directoryLoading = true
    var directoryError: String? = null
    var directoryQuery = ""
    var matching = false
    var matchError: String? = null
    // bookReady becomes true after the first successful book result and stays true. savingBook is
    // true while a book request or an import is in flight and blocks further edits, removals and
    // imports.
    var bookReady = false
    var savingBook = false
    val importStatus = uiBodyText("", 13, PalColors.MUTED)
    val bookStatus = uiBodyText("Открываем сохранённые контакты…", 13, PalColors.MUTED)
    // These are assigned further down because the closures refer to each other and to render,
    // which is declared before them.
    lateinit var importButton: JButton
    lateinit var addButton: JButton
    lateinit var loadDirectory: () -> Unit
    lateinit var matchImported: () -> Unit
    lateinit var loadBook: () -> Unit
    lateinit var removeContact: (WindowsImportedContact) -> Unit
    lateinit var editContact: (WindowsImportedContact?, String?) -> Unit
    // Both retry buttons start hidden and are shown only after a failure. retryBook's label
    // switches between loading and syncing depending on which kind of failure occurred.
    val retryBook = outlinedButton("Повторить синхронизацию") { loadBook() }.apply { isVisible = false }
    val retryMatch = outlinedButton("Повторить проверку контактов") { matchImported() }.apply { isVisible = false }

    // True while the dialog is open and the signed-in account is still the one it was opened for.
    fun isCurrent() = !closed && if (boundAccount != null) boundAccount.matches(controller.session) else controller.session == null

    // Row for a built-in personal conversation. Clicking the row and clicking its button both
    // close the dialog and open the conversation of the given kind, but only while the dialog is
    // still current.
    fun systemRow(title: String, subtitle: String, kind: String, color: Color): ConversationButton =
        contactActionRow {
            if (isCurrent()) {
                shell.dispose()
                controller.openSystemConversation(kind)
            }
        }.apply {
        layout = BorderLayout(10, 0)
        accessibleContext.accessibleName = title
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 15),
            BorderFactory.createEmptyBorder(8, 11, 8, 11),
        )
        // The "self" kind uses a bundled image avatar, and every other kind uses a glyph avatar
        // tinted with the given color.
        add(
            JLabel(
                if (kind == "self") ResourceImageIcon("miniya_lion_avatar.png", 42)
                else CircleGlyphAvatarIcon(Glyph.BOOKMARK, color, 42),
            ),
            BorderLayout.WEST,
        )
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(rawLabel(title, 15, PalColors.INK, bold = true))
            add(vGap(4))
            add(rawLabel(subtitle, 13, PalColors.MUTED))
        }, BorderLayout.CENTER)
        add(outlinedButton("Открыть") {
            if (isCurrent()) {
                shell.dispose()
                controller.openSystemConversation(kind)
            }
        }, BorderLayout.EAST)
        preferredSize = Dimension(1, 72)
        maximumSize = Dimension(Int.MAX_VALUE, 72)
    }

    // Directory user row. Clicking the row opens the profile on top of this dialog and keeps it
    // open, while the write button closes the dialog before starting the direct conversation.
    fun userRow(user: PalUser): ConversationButton = contactActionRow {
        if (isCurrent()) showUserProfileDialog(shell.dialog, controller, user)
    }.apply {
        layout = BorderLayout(10, 0)
        accessibleContext.accessibleName = user.displayName
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 15),
            BorderFactory.createEmptyBorder(8, 11, 8, 11),
        )
        add(JLabel(userAvatarIcon(controller, user, 42)), BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(rawLabel(user.displayName, 15, PalColors.INK, bold = true))
            add(vGap(4))
            add(boundLabel(13, if (user.online) PalColors.GREEN else PalColors.MUTED) {
                "@${user.handle.removePrefix("@")} · ${uiText(if (user.online) "в сети" else "ПалКонт")}"
            })
        }, BorderLayout.CENTER)
        add(outlinedButton("Написать") {
            if (isCurrent()) {
                shell.dispose()
                controller.startDirectConversation(user)
            }
        }, BorderLayout.EAST)
        preferredSize = Dimension(1, 72)
        maximumSize = Dimension(Int.MAX_VALUE, 72)
    }

    // Rebuilds the whole list from the captured state, so every state change must be followed by a
    // call to render to become visible. It does nothing once the dialog is closed or the account
    // has changed.
    fun render() {
        if (!isCurrent()) return
        // The trimmed, lowercased search text drives local filtering of contacts and directory
        // users.
        val query = search.text.trim().lowercase()
        list.removeAll()
        val ownId = controller.session?.user?.id
        val filteredContacts = contacts.filter { contact ->
            desktopContactMatchesQuery(contact, query, matches)
        }
        // Ids of users already shown through a matched phone-book contact. They are removed from
        // the directory section so no one appears twice.
        val contactUserIds = filteredContacts.flatMap(WindowsImportedContact::phoneHashes)
            .mapNotNull(matches::get)
            .map { it.user.id }
            .toSet()
        // Excludes the signed-in user. When the loaded results were fetched for exactly this query
        // (directoryQuery == query), all of them are shown; otherwise they are filtered locally by
        // display name or by handle, with a leading @ ignored on both sides.
        val filteredDirectory = directory.filter { user ->
            user.id != ownId && user.id !in contactUserIds &&
                (directoryQuery == query || query.isBlank() || user.displayName.contains(query, true) ||
                    user.handle.removePrefix("@").contains(query.removePrefix("@"), true))
        }
        // The two personal spaces are listed only when no search is active.
        if (query.isBlank()) {
            list.add(label("Личные пространства", 15, PalColors.INK, bold = true)); list.add(vGap(7))
            list.add(systemRow("МиниЯ 👑", "Личные заметки и сообщения самому себе", "self", PalColors.BLUE)); list.add(vGap(7))
            list.add(systemRow("Избранное", "Отдельное хранилище важного", "favorites", Color(0xD6A313))); list.add(vGap(16))
        }
        // The phone-book heading stays visible during a search only if the book has contacts, so
        // an empty book does not leave a lone heading.
        if (contacts.isNotEmpty() || query.isBlank()) { list.add(vGap(11)); list.add(label("Телефонная книга", 15, PalColors.INK, bold = true)); list.add(vGap(7)) }
        if (filteredContacts.isEmpty()) {
            if (query.isBlank()) list.add(uiBodyText("Добавьте контакт вручную или импортируйте файл vCard.", 14, PalColors.MUTED))
        } else {
            // The page number returned by desktopContactPage is stored back, so the previous and
            // next buttons count from the page that was actually displayed.
            val contactPage = desktopContactPage(filteredContacts, contactsPage)
            contactsPage = contactPage.page
            if (contactPage.pageCount > 1) {
                list.add(label("Контакты: ${contactPage.total} · страница ${contactPage.page + 1} из ${contactPage.pageCount}", 13, PalColors.MUTED))
            }
            // A contact counts as matched through its first phone hash that has a match. The row
            // then gets a green border and its actions offer writing instead of inviting.
            contactPage.items.forEach { contact ->
                val match = contact.phoneHashes.firstNotNullOfOrNull(matches::get)
                // A click opens the services dialog unless a book request is running. Matching is
                // offered only once a check has finished without error.
                val row = contactActionRow {
                    if (isCurrent() && !savingBook) {
                        showContactServices(
                            parent = shell.dialog,
                            controller = controller,
                            contact = contact,
                            match = match,
                            matchAvailable = !matching && matchError == null,
                            onWrite = { user ->
                                if (isCurrent()) { shell.dispose(); controller.startDirectConversation(user) }
                            },
                            onEdit = { service -> editContact(contact, service) },
                        )
                    }
                }
                row.accessibleContext.accessibleName = contact.name
                row.layout = BorderLayout(10, 0)
                // Matched contacts get a green border color, and all other contacts get the
                // regular line color.
                row.border = BorderFactory.createCompoundBorder(
                    lineBorder(if (match == null) PalColors.LINE else Color(0x8FCFA2), 15),
                    BorderFactory.createEmptyBorder(9, 11, 9, 11),
                )
                row.add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(contact.name, 15, PalColors.INK, bold = true))
                    add(vGap(4))
                    // Shows the phones, or the service names of the profile links when the contact
                    // has no phone.
                    add(rawLabel(contact.phones.joinToString(" · ").ifBlank { contact.profileLinks.keys.joinToString(" · ") }, 13, PalColors.MUTED))
                    add(vGap(3))
                    add(label(
                        when {
                            match != null -> "ПалКонт · @${match.user.handle}${if (match.verified) " · подтверждён" else ""}"
                            matching -> "Проверяем наличие в ПалКонт…"
                            matchError != null -> "Проверка пока недоступна"
                            else -> "Нет профиля ПалКонт"
                        },
                        13,
                        if (match == null) PalColors.MUTED else PalColors.GREEN,
                        bold = match != null,
                    ))
                }, BorderLayout.CENTER)
                // The invite or write button is placed here together with the overflow menu.
                row.add(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                    isOpaque = false
                    add(
                        outlinedButton(if (match == null) "Пригласить" else "Написать") {
                            if (isCurrent() && !matching && matchError == null) {
                                if (match == null) {
                                    val controllerSession = controller.session
                                    // The invitation carries the signed-in user's display name, or
                                    // an empty name when there is no session, and is copied to the
                                    // clipboard instead of being sent.
                                    copyText(drabeNorInvitationText(controllerSession?.user?.displayName.orEmpty()))
                                    controller.showNotice("Приглашение скопировано")
                                } else {
                                    shell.dispose()
                                    controller.startDirectConversation(match.user)
                                }
                            }
                        }.apply {
                            // Disabled while a check is running, after a check failed, or while
                            // the book is being saved. The click handler repeats the first two
                            // conditions because rows can outlive a state change until the next
                            // render.
                            isEnabled = !matching && matchError == null && !savingBook
                        },
                    )
                    val menuButton = flatButton("", icon = LineIcon(Glyph.MORE, PalColors.INK, 18)) {}.apply {
                        accessibleContext.accessibleName = "Действия с контактом"
                        toolTipText = "Действия с контактом"
                        isFocusPainted = true
                        preferredSize = Dimension(34, 36)
                        // Editing and deleting require a loaded book and no request in flight,
                        // because both go through the controller's book operations.
                        isEnabled = bookReady && !savingBook
                        addActionListener {
                            showPopupMenu(this, 0, height, listOf(
                                PopupAction("Изменить контакт", Glyph.EDIT) {
                                    if (isCurrent()) editContact(contact, null)
                                },
                                PopupAction("Удалить из телефонной книги", Glyph.DELETE, destructive = true) {
                                    // Removal runs only after the user confirms the dialog and
                                    // only if the dialog is still current.
                                    if (isCurrent() && confirmAction(
                                            shell.dialog, "Удалить контакт?",
                                            "Контакт будет удалён из книги этого аккаунта на компьютере. Переписка сохранится."
                                        )
                                    ) {
                                        removeContact(contact)
                                    }
                                },
                            ))
                        }
                    }
                    add(menuButton)
                }, BorderLayout.EAST)
                row.preferredSize = Dimension(1, 94); row.maximumSize = Dimension(Int.MAX_VALUE, 94); list.add(row); list.add(vGap(7))
            }
            if (contactPage.pageCount > 1) {
                list.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 4)).apply {
                    isOpaque = false
                    maximumSize = Dimension(Int.MAX_VALUE, 44)
                    // Changing the contact page scrolls the list back to the top. The buttons are
                    // enabled only when a neighbouring page exists.
                    add(outlinedButton("Предыдущие контакты") { contactsPage -= 1; render(); listScroll.verticalScrollBar.value = 0 }.apply { isEnabled = contactPage.page > 0 })
                    add(outlinedButton("Следующие контакты") { contactsPage += 1; render(); listScroll.verticalScrollBar.value = 0 }.apply { isEnabled = contactPage.page + 1 < contactPage.pageCount })
                })
            }
        }
        list.add(
            label(
                if (contactUserIds.isEmpty()) "Люди в ПалКонт" else "Другие люди в ПалКонт",
                15,
                PalColors.INK,
                bold = true,
            )
        )
        list.add(vGap(7))
        // Cases are checked in order: loading, then error with a retry button, then an empty
        // result with a hint chosen by query readiness and existing matches, then the paged list.
        when {
            directoryLoading -> list.add(uiBodyText("Ищем людей…", 15, PalColors.MUTED))
            directoryError != null -> {
                list.add(uiBodyText(directoryError.orEmpty(), 14, PalColors.DANGER))
                list.add(outlinedButton("Повторить поиск") { loadDirectory() })
            }
            filteredDirectory.isEmpty() -> list.add(uiBodyText(
                when {
                    // A non-empty query that parsePalSearchInput does not mark as ready shows the
                    // minimum-length hint instead of a not-found message.
                    query.isNotEmpty() && !parsePalSearchInput(query).ready -> "Введите минимум два символа для поиска по ПалКонт"
                    contactUserIds.isNotEmpty() -> "Других пользователей не найдено."
                    else -> "Пользователи не найдены. Измените имя или @адрес."
                }, 15, PalColors.MUTED,
            ))
            else -> {
                // The directory is paged with the same helper as the contacts, and the page index
                // is stored back in the same way.
                val directoryPage = desktopContactPage(filteredDirectory, usersPage)
                usersPage = directoryPage.page
                directoryPage.items.forEach { user -> list.add(userRow(user)); list.add(vGap(7)) }
                if (directoryPage.pageCount > 1) {
                    list.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 4)).apply {
                        isOpaque = false
                        maximumSize = Dimension(Int.MAX_VALUE, 44)
                        // Unlike the contact pager, these buttons keep the scroll position.
                        add(outlinedButton("Назад") { usersPage -= 1; render() }.apply { isEnabled = directoryPage.page > 0 })
                        add(label("${directoryPage.page + 1} / ${directoryPage.pageCount}", 13, PalColors.MUTED))
                        add(outlinedButton("Далее") { usersPage += 1; render() }.apply { isEnabled = directoryPage.page + 1 < directoryPage.pageCount })
                    })
                }
            }
        }
        // Layout is refreshed because components were removed and added outside normal layout
        // passes.
        list.add(Box.createVerticalStrut(12)); list.revalidate(); list.repaint()
    }

    // Applies a book response. It always clears savingBook, and on success it replaces the
    // contacts and starts a new hash match.
    fun applyBookResult(result: DesktopContactBookResult?, error: String?) {
        savingBook = false
        // A null result means failure. The contacts shown before are kept, and the error text
        // defaults to a generic message when none is given.
        if (result == null) {
            bookStatus.text = error ?: "Не удалось открыть телефонную книгу"
            bookStatus.foreground = PalColors.DANGER
            retryBook.text = "Повторить загрузку"
            retryBook.isVisible = true
            // After a failure, the buttons return only if a book was loaded earlier, so a failed
            // first load leaves them disabled.
            importButton.isEnabled = bookReady
            addButton.isEnabled = bookReady
            render()
            return
        }
        // Status text example: a result with a syncFailure reports "saved locally, visibility not
        // synced" in the danger color and shows retryBook; otherwise the initialized flag picks
        // one of the two neutral texts.
        bookReady = true
        contacts = result.book.contacts
        val saveFailed = result.syncFailure != null
        bookStatus.text = when {
            saveFailed -> "Контакты сохранены на компьютере. Видимость номера пока не обновлена — повторите синхронизацию."
            result.book.initialized -> "Телефонная книга сохранена. Видимость номера синхронизирована."
            else -> "Телефонная книга сохраняется для этого аккаунта на компьютере."
        }
        bookStatus.foreground = if (saveFailed) PalColors.DANGER else PalColors.MUTED
        retryBook.text = "Повторить синхронизацию"
        retryBook.isVisible = saveFailed
        importButton.isEnabled = true
        addButton.isEnabled = true
        // Every successful book result triggers a fresh match, because the set of phone hashes may
        // have changed.
        matchImported()
    }

    // Common start of a book load or removal. Bumping importGeneration drops any pending match or
    // import callback, and the returned value lets only this request's callback apply.
    fun beginBookRequest(): Long {
        importGeneration += 1
        val requestGeneration = importGeneration
        savingBook = true
        importButton.isEnabled = false
        addButton.isEnabled = false
        retryBook.isVisible = false
        // Clearing matching here lets rows stop showing "checking" while the book request runs;
        // the matches themselves stay until the next check.
        matching = false
        retryMatch.isVisible = false
        bookStatus.text = "Сохраняем и синхронизируем контакты…"
        bookStatus.foreground = PalColors.MUTED
        render()
        return requestGeneration
    }
    // Single-shot debounce timer. Its delay is replaced on each edit by palSearchDebounceMillis,
    // and the 300 here only serves as the constructor default.
    val searchTimer = Timer(300) { if (isCurrent()) loadDirectory() }.apply { isRepeats = false }
    // Starts a directory search for the current text. Loading is shown only for an empty query or
    // one that parsePalSearchInput accepts, so a too-short query shows the hint instead.
    loadDirectory = {
        directoryGeneration += 1
        val requestGeneration = directoryGeneration
        val request = search.text.trim()
        directoryLoading = request.isEmpty() || parsePalSearchInput(request).ready
        directoryError = null
        render()
        controller.findDirectoryUsers(request) { found, error ->
            if (isCurrent() && requestGeneration == directoryGeneration) {
                // Results are applied only for the newest search. directoryQuery records which
                // text they belong to, so render can decide whether to skip local filtering.
                directory = found
                directoryQuery = request.lowercase()
                directoryError = error; directoryLoading = false; render()
            }
        }
    }
    // Sends the distinct phone hashes of all contacts for matching. Earlier matches are cleared
    // first, so rows show "checking" rather than results that may be stale.
    matchImported = {
        importGeneration += 1
        val requestGeneration = importGeneration
        matching = true
        matchError = null
        matches = emptyMap()
        retryMatch.isVisible = false
        importButton.isEnabled = false
        importStatus.text = "Проверяем контакты…"
        importStatus.foreground = PalColors.MUTED
        render()
        val hashes = contacts.flatMap(WindowsImportedContact::phoneHashes).distinct()
        controller.matchContacts(hashes) { result, error ->
            if (isCurrent() && requestGeneration == importGeneration) {
                // Buttons return only if the book is loaded and no book request has started since;
                // a started request would already have invalidated this callback through
                // importGeneration.
                matching = false
                importButton.isEnabled = bookReady && !savingBook
                addButton.isEnabled = bookReady && !savingBook
                if (result == null) matchError = error ?: "Не удалось проверить контакты"
                else matchError = null
                matches = result.orEmpty()
                // The count is of distinct matched users, so two contacts whose hashes map to the
                // same user count once; example: 3 contacts, 2 matched to one user, gives 3 loaded
                // and 1 matched.
                importStatus.text = matchError ?: "Загружено контактов: ${contacts.size} · В ПалКонт: ${matches.values.map { it.user.id }.distinct().size}"
                importStatus.foreground = if (matchError == null) PalColors.MUTED else PalColors.DANGER
                retryMatch.isVisible = matchError != null
                render()
            }
        }
    }
    // Ignored while another book request is running, so repeated retry clicks send no parallel
    // loads.
    loadBook = {
        if (isCurrent() && !savingBook) {
            val requestGeneration = beginBookRequest()
            controller.loadContactBook { result, error ->
                if (isCurrent() && requestGeneration == importGeneration) {
                    applyBookResult(result, error)
                }
            }
        }
    }
    // Removal needs a loaded book. Its result replaces the book in the same way a load does.
    removeContact = { contact ->
        if (isCurrent() && bookReady && !savingBook) {
            val requestGeneration = beginBookRequest()
            controller.removeBookContact(contact) { result, error ->
                if (isCurrent() && requestGeneration == importGeneration) {
                    applyBookResult(result, error)
                }
            }
        }
    }
    // Opens the editor for an existing contact, or for a new one when contact is null. service is
    // passed through so the editor can focus that profile.
    editContact = { contact, service ->
        if (isCurrent() && bookReady && !savingBook) {
            showContactEditor(shell.dialog, controller, contact, service) { result ->
                if (isCurrent()) {
                    // Bumping the generation drops any match or book callback still pending.
                    // Because no error text is passed, an editor that reports no result shows the
                    // default failure message.
                    importGeneration += 1
                    applyBookResult(result, null)
                }
            }
        }
    }
    // Lets the user pick one or more .vcf files, parses them off the event thread, and hands
    // non-empty results to the controller's book import.
    importButton = outlinedButton("Из vCard") {
        val chooser = JFileChooser().apply {
            dialogTitle = "Выбрать контакты vCard"
            isMultiSelectionEnabled = true
            fileSelectionMode = JFileChooser.FILES_ONLY
            fileFilter = FileNameExtensionFilter("Контакты vCard", "vcf")
        }
        if (chooser.showOpenDialog(shell.dialog) == JFileChooser.APPROVE_OPTION && isCurrent()) {
            // Falls back to the single selected file in case the multi-selection array comes back
            // empty.
            val files = chooser.selectedFiles.toList().ifEmpty { listOfNotNull(chooser.selectedFile) }
            importGeneration += 1
            val requestGeneration = importGeneration
            // A parse still running from an earlier import is cancelled. Its thread is
            // interrupted, which the parser checks on every line.
            importWorker?.cancel(true)
            // savingBook stays true across parsing and the controller import, and is cleared only
            // by the empty-result branch, the failure branch or applyBookResult.
            savingBook = true
            importButton.isEnabled = false
            addButton.isEnabled = false
            retryMatch.isVisible = false
            importStatus.text = "Читаем телефонную книгу…"
            importStatus.foreground = PalColors.MUTED
            render()
            // doInBackground runs on a worker thread and touches only the file list. done runs on
            // the Swing event thread, where the dialog state is updated.
            importWorker = object : SwingWorker<List<WindowsImportedContact>, Unit>() {
                override fun doInBackground(): List<WindowsImportedContact> =
                    parseVCardContacts(files)

                override fun done() {
                    // Results are dropped if this worker was cancelled, the dialog closed, a newer
                    // book operation started, or the account changed.
                    if (isCancelled || closed || requestGeneration != importGeneration || !isCurrent()) return
                    runCatching { get() }.onSuccess { imported ->
                        // A file without contacts is refused; the saved book stays as it was.
                        if (imported.isEmpty()) {
                            importButton.isEnabled = bookReady
                            addButton.isEnabled = bookReady
                            savingBook = false
                            importStatus.text = "В выбранном файле нет контактов с телефонными номерами"
                            retryMatch.isVisible = matchError != null
                            render()
                        } else controller.importBookContacts(imported) { result, error ->
                            if (isCurrent() && requestGeneration == importGeneration) {
                                applyBookResult(result, error)
                            }
                        }
                    }.onFailure { error ->
                        importGeneration += 1
                        // The failure branch bumps importGeneration first so no callback of the
                        // failed request can apply later. It then restores the buttons from
                        // bookReady and shows the exception message, or a generic text if there is
                        // none.
                        importButton.isEnabled = bookReady
                        addButton.isEnabled = bookReady
                        savingBook = false
                        contactsPage = 0
                        importStatus.text = error.message ?: "Не удалось прочитать телефонную книгу"
                        importStatus.foreground = PalColors.DANGER
                        render()
                    }
                }
            }
            importWorker?.execute()
        }
    }.apply { isEnabled = false }
    // Creates a new contact through the same editor and result path as editing.
    addButton = primaryButton("Новый контакт") { editContact(null, null) }.apply { isEnabled = false }
    // Each edit re-renders at once with local filtering. Bumping directoryGeneration drops results
    // of a search that is still in flight, so the old query's results cannot overwrite the new
    // state.
    search.document.addDocumentListener(simpleDocumentListener {
        contactsPage = 0; usersPage = 0; directoryGeneration += 1; directoryLoading = false; directoryError = null; render()
        // The debounce delay depends on the parsed input, so short and long queries can wait
        // different amounts of time before searching.
        searchTimer.initialDelay = palSearchDebounceMillis(parsePalSearchInput(search.text)).toInt()
        searchTimer.restart()
    })
    // Pressing Enter skips the debounce and searches immediately.
    search.addActionListener { searchTimer.stop(); if (isCurrent()) loadDirectory() }
    // The first render shows the personal spaces and the directory loading state before any data
    // arrives.
    render()
    // Layout: a header with the title and the two buttons, the search field above the scrolling
    // list, and the import and book status lines with their retry buttons at the bottom.
    shell.content.add(
        JPanel(BorderLayout(0, 10)).apply {
            isOpaque = false
            add(
                JPanel(BorderLayout(8, 0)).apply {
                    isOpaque = false
                    add(JPanel().apply {
                        isOpaque = false
                        layout = BoxLayout(this, BoxLayout.Y_AXIS)
                        add(label("Контакты", 23, PalColors.INK, bold = true))
                        add(label("Найдите знакомых и начните разговор", 14, PalColors.MUTED))
                    }, BorderLayout.CENTER)
                    add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false; add(addButton); add(importButton) }, BorderLayout.EAST)
                },
                BorderLayout.NORTH,
            )
            add(JPanel(BorderLayout(0, 8)).apply { isOpaque = false; add(search, BorderLayout.NORTH); add(listScroll, BorderLayout.CENTER) }, BorderLayout.CENTER)
            add(ScrollableColumn().apply { add(importStatus); add(retryMatch); add(vGap(6)); add(bookStatus); add(retryBook) }, BorderLayout.SOUTH)
            border = BorderFactory.createEmptyBorder(18, 22, 16, 22)
        },
        BorderLayout.CENTER,
    )
    val accelerators = shell.dialog.rootPane
    // Ctrl+F focuses the search field and selects its text.
    bind(accelerators, "control F") { search.requestFocusInWindow(); search.selectAll() }
    // Any controller state change closes the dialog once the bound account is no longer current.
    val stateSubscription = controller.addListener { if (!isCurrent()) shell.dispose() }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        // On close, the generations are bumped and closed is set so pending callbacks do nothing.
        // The timer, the worker and the controller subscription are stopped, and the loaded data
        // is released.
        override fun windowClosed(event: WindowEvent) {
            closed = true
            directoryGeneration += 1
            importGeneration += 1
            searchTimer.stop()
            importWorker?.cancel(true)
            stateSubscription.close()
            contacts = emptyList()
            matches = emptyMap()
            directory = emptyList()
        }
    })
    // Both loads start after the dialog is visible and run independently, each guarded by its own
    // generation counter.
    shell.openAfterShown {
        search.requestFocusInWindow()
        loadDirectory()
        loadBook()
    }
}
