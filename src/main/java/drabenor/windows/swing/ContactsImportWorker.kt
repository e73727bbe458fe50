/*
 * Parses the chosen vCard files on a SwingWorker thread, then on the event thread checks that the
 * result still belongs to the open workspace and the latest import before touching any shared
 * state. A non-empty parse goes to the controller's address book through addBookContacts, whose
 * callback repeats the same staleness check against a request token before applying the book.
 * Empty or failed parses only update the import status. The Ref holders are shared with the
 * surrounding workspace functions, so each read here sees the workspace's current values, and the
 * list is re-rendered once for every accepted result.
 */
package drabenor.windows.swing

import java.io.File
import java.util.concurrent.ExecutionException

import javax.swing.JButton
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingWorker

import kotlin.jvm.internal.Ref

import drabenor.windows.model.PalContactMatch
import drabenor.windows.model.PalUser
import drabenor.windows.model.WindowsImportedContact
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * Parses the selected vCard files in the background and hands the imported contacts to the address book.
 *
 * Results are dropped when the workspace was closed or a newer import has started.
 */
class ContactsImportWorker internal constructor(
    private val selected: List<File>,
    private val revision: Long,
    private val importGeneration: Ref.LongRef,
    private val savingBook: Ref.BooleanRef,
    private val importButton: Ref.ObjectRef<JButton?>,
    private val addButton: Ref.ObjectRef<JButton?>,
    private val closed: Ref.BooleanRef,
    private val account: DesktopSessionFence,
    private val controller: DesktopController,
    private val importStatus: ContentBodyText,
    private val retryMatch: JButton,
    private val matchError: Ref.ObjectRef<String?>,
    private val retryBook: JButton,
    private val matching: Ref.BooleanRef,
    private val bookStatus: ContentBodyText,
    private val search: JTextField,
    private val list: ScrollableColumn,
    private val contacts: Ref.ObjectRef<List<WindowsImportedContact>>,
    private val matches: Ref.ObjectRef<Map<String, PalContactMatch>>,
    private val directory: Ref.ObjectRef<List<PalUser>>,
    private val contactsPage: Ref.IntRef,
    private val directoryLoading: Ref.BooleanRef,
    private val directoryError: Ref.ObjectRef<String?>,
    private val usersPage: Ref.IntRef,
    private val directoryQuery: Ref.ObjectRef<String>,
    private val shell: SecondaryDialog,
    private val editContact: Ref.ObjectRef<((WindowsImportedContact, String) -> Unit)?>,
    private val bookReady: Ref.BooleanRef,
    private val removeContact: Ref.ObjectRef<((WindowsImportedContact) -> Unit)?>,
    private val listScroll: JScrollPane,
    private val loadDirectory: Ref.ObjectRef<(() -> Unit)?>,
    private val matchImported: Ref.ObjectRef<(() -> Unit)?>
) : SwingWorker<List<WindowsImportedContact>, Unit>() {
    // Runs off the event thread; an exception thrown here surfaces later from get(), wrapped in
    // ExecutionException.
    override fun doInBackground(): List<WindowsImportedContact> = parseVCardContacts(selected)

    override fun done() {
        // Leaves everything untouched when the workspace is no longer current or importGeneration
        // has moved past this worker's revision (for example revision 3 against generation 4), so
        // buttons and status stay with the newer import.
        if (!showContactsWorkspaceCurrent(closed, account, controller) || revision != importGeneration.element) return
        // Clears the saving flag and re-enables both buttons before the outcome is inspected, so
        // empty, failed and successful parses all leave import usable again; a button reference
        // that was never set throws instead.
        savingBook.element = false
        (importButton.element
            ?: throw UninitializedPropertyAccessException("lateinit property importButton has not been initialized"))
            .isEnabled = true
        (addButton.element
            ?: throw UninitializedPropertyAccessException("lateinit property addButton has not been initialized"))
            .isEnabled = true
        // done runs only after the background work has finished, so get() returns without waiting;
        // runCatching turns a thrown failure or a cancellation into a Result.
        val parsed = runCatching { get() }
        // On failure the ExecutionException is unwrapped. An IllegalArgumentException shows its
        // own message, or a generic check-the-data text when it has none. Any other cause,
        // including cancellation, shows the generic file-read text in the danger colour.
        parsed.fold(
            onSuccess = { importedContacts ->
                if (importedContacts.isEmpty()) {
                    importStatus.text = "В выбранном файле нет контактов с телефонными номерами"
                    // The retry-match button stays visible only while an earlier match error is
                    // recorded.
                    retryMatch.isVisible = matchError.element != null
                } else {
                    // Obtains the token that the book callback compares with importGeneration, so
                    // a reply that arrives after a later import is discarded.
                    val request = showContactsWorkspaceBeginBookRequest(
                        importGeneration, savingBook, importButton, addButton, retryBook, matching, retryMatch,
                        bookStatus, search, list, controller, contacts, matches, directory, contactsPage,
                        directoryLoading, directoryError, usersPage, closed, account, directoryQuery, shell,
                        matchError, editContact, bookReady, removeContact, listScroll, loadDirectory
                    )
                    // The callback may run after this done has already rendered, so it rechecks
                    // both the workspace and the token before applying the result or error.
                    controller.addBookContacts(importedContacts) { result, error ->
                        if (showContactsWorkspaceCurrent(closed, account, controller) && request == importGeneration.element)
                            showContactsWorkspaceApplyBook(
                                savingBook, bookStatus, retryBook, importButton, bookReady, addButton,
                                contacts, matchImported, search, list, controller, matches, directory,
                                contactsPage, directoryLoading, directoryError, usersPage, closed, account,
                                directoryQuery, shell, matching, matchError, editContact, removeContact,
                                listScroll, loadDirectory, result, error
                            )
                    }
                }
            },
            onFailure = { error ->
                val cause = (error as? ExecutionException)?.cause ?: error
                importStatus.text = when (cause) {
                    is IllegalArgumentException -> cause.message ?: "Проверьте данные контактов"
                    else -> "Не удалось прочитать файл контактов. Выберите другой файл vCard до 20 МБ."
                }
                importStatus.foreground = PalColors.DANGER
                retryMatch.isVisible = matchError.element != null
            }
        )
        // Runs for every accepted result, including empty and failed parses; in the book case it
        // runs before the controller has answered.
        showContactsWorkspaceRender(
            search, list, controller, contacts, matches, directory, contactsPage, directoryLoading,
            directoryError, usersPage, closed, account, directoryQuery, shell, savingBook, matching,
            matchError, editContact, bookReady, removeContact, listScroll, loadDirectory
        )
    }
}
