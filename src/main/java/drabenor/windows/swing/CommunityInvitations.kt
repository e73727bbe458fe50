/*
 * Builds the Swing dialogs for managing a conversation's invitation links: a paged list with
 * filters, an editor for new or existing links, a detail view with revoke and delete, pickers for
 * link creators and entrants, and a QR view with sharing. Each dialog gets a `current` check from
 * bindCommunityDialog, and async callbacks test it before touching widgets, so results that arrive
 * after a dialog closes are dropped. Server calls go through controller.communityRequest, whose
 * callback receives a result or an error message, and a null result is treated as failure. Child
 * dialogs report changes through callbacks that close them and reload the parent list.
 */
package drabenor.windows.swing

import java.util.concurrent.CancellationException
import javax.swing.JButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import drabenor.windows.data.WindowsMessageShare
import java.awt.Component
import java.awt.Toolkit
import java.util.UUID
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.CommunityPage
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalInviteCreator
import drabenor.windows.model.PalInviteEntrant
import drabenor.windows.model.PalManagedInviteLink
import drabenor.windows.model.invitationOptions
import drabenor.windows.model.validInvitationUsage
import drabenor.windows.state.DesktopController

/**
 * Runs inside the QR dialog's Main-dispatcher scope. It prepares the share step on the IO
 * dispatcher, then opens the share UI only if the dialog is still current.
 */
private suspend fun showManagedInviteQrShare(
    current: () -> Boolean,
    shell: SecondaryDialog,
    status: ContentBodyText,
    share: JButton,
    url: String,
    title: String
) {
    try {
        val step = withContext(Dispatchers.IO) {
            conversationInvitationShareStep(url, title)
        }
        if (current()) WindowsMessageShare().open(shell.dialog, step) { }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the scope when the dialog closes ends the coroutine instead
        // of being reported as a QR failure.
        throw cancelled
    } catch (_: Exception) {
        if (current()) status.text = "Не удалось подготовить QR-код"
    } finally {
        // Re-enables the button the caller disabled before launching, on success and failure
        // alike, so only one share runs at a time.
        if (current()) share.isEnabled = true
    }
}

/**
 * Opens the invitation list, or does nothing for users without invite rights. The list is filtered
 * by the revoked checkbox and an optional creator, and flags on each loaded page decide whether
 * the creator filter and bulk delete are offered.
 */
fun showManagedInvitations(parent: Component, controller: DesktopController, conversation: PalConversation) {
    // Only owners and admins allowed to invite members may manage links.
    if (conversation.role != "owner" && (conversation.role != "admin" || !conversation.adminPermissions.contains("invite_members"))) return
    val shell = secondaryDialog(parent, "Приглашения", 700, 740, false)
    val direct = JCheckBox("Отозванные")
    // Both are lateinit because lambdas below refer to them before assignment; they are set before
    // the first reload, so no lambda reads them uninitialized.
    lateinit var panel: CommunityPagedPanel<PalManagedInviteLink>
    lateinit var current: () -> Boolean
    var creator: PalInviteCreator? = null
    // Starts false and is overwritten by every loaded page; it gates bulk delete here and the
    // entrants and delete buttons in the detail view.
    var historySupported = false
    val creators = outlinedButton("Все создатели") {}
    val deleteAll = outlinedButton("Удалить отозванные") {}
    deleteAll.isVisible = false
    panel = CommunityPagedPanel<PalManagedInviteLink>(
        PalManagedInviteLink::id,
        { _, cursor, valid, complete ->
            val showRevoked = direct.isSelected
            // Filters are captured when the request is issued, so a later change affects only the
            // next load.
            val selectedCreator = creator
            val creatorId = selectedCreator?.user?.id
            controller.communityRequest(
                { page, error ->
                    if (current() && valid()) {
                        // Bulk delete is shown only while the revoked view is selected and the
                        // server reports history support.
                        page?.let { historySupported = it.historySupported; creators.isVisible = it.creatorsSupported; deleteAll.isVisible = direct.isSelected && historySupported }
                        complete(page?.let { CommunityPage(it.links, it.nextCursor) }, error)
                    }
                }
            ) { api, token -> fetchManagedInvites(api, token, conversation, showRevoked, cursor, creatorId) }
        },
        { link ->
            val title = link.title.ifBlank { "Пригласительная ссылка" }
            // Example: 3 uses, approval on, limit 10, status "revoked" gives "3 вступлений · по
            // заявке · лимит 10 · Отозвана"; an active link gets no status suffix.
            val status = "${link.uses} вступлений${if (link.requestApproval) " · по заявке" else ""}${link.usageLimit?.let { " · лимит $it" } ?: ""}" + if (link.status == "active") "" else " · ${inviteStatus(link.status)}"
            communityActionRow(title, status) {
                // The detail view receives historySupported as it stands at click time, and any
                // change it makes reloads this list.
                if (current()) showManagedInviteDetail(shell.dialog, controller, conversation, link, historySupported) { panel.reload() }
            }
        },
        false,
    )
    val toolbar = panel.toolbar
    // A null link opens the editor in create mode.
    toolbar.add(primaryButton("Создать ссылку") { if (current()) showManagedInviteEditor(shell.dialog, controller, conversation, null) { panel.reload() } })
    if (conversation.accessMode == "private") {
        toolbar.add(outlinedButton("Основной QR-код") { showConversationInviteDialog(shell.dialog, controller, conversation) })
    }
    toolbar.add(direct)
    toolbar.add(creators)
    toolbar.add(deleteAll)
    toolbar.add(outlinedButton("Обновить") { panel.reload() })
    // Toggling the revoked filter restarts from the first page.
    direct.addActionListener { panel.reload() }
    creators.addActionListener {
        // A null selection means all creators and restores the default button text.
        showInviteCreators(shell.dialog, controller, conversation) { selection ->
            if (current()) {
                creator = selection
                creators.text = selection?.user?.displayName ?: "Все создатели"
                panel.reload()
            }
        }
    }
    deleteAll.addActionListener {
        // Conditions are re-checked at click time, and declining the confirmation aborts.
        if (!current() || !historySupported || !direct.isSelected || !confirmAction(shell.dialog, "Удалить отозванные ссылки?", "История выбранных приглашений будет удалена.")) return@addActionListener
        // Disabled while the request runs; re-enabled on both outcomes, provided the dialog is
        // still open.
        deleteAll.isEnabled = false
        val selectedCreator = creator
        val creatorId = selectedCreator?.user?.id
        // Sends the current creator filter, which may be null.
        controller.communityRequest({ deleted, error ->
            if (!current()) return@communityRequest
            deleteAll.isEnabled = true
            if (deleted == null) UiDialogs.showMessageDialog(shell.dialog, error ?: "Не удалось удалить") else panel.reload()
        }) { api, token ->
            deleteInviteLinksForCreator(api, token, conversation, creatorId)
        }
    }
    shell.content.add(panel)
    // Assigned before the first reload, which happens only once the dialog is shown.
    current = bindCommunityDialog(shell, controller, panel)
    shell.openAfterShown { panel.reload() }
}

/**
 * Maps server status codes to labels; any other code, including "active", is shown as active.
 */
private fun inviteStatus(status: String): String = when (status) {
    "expired" -> "Срок истёк"
    "revoked" -> "Отозвана"
    "exhausted" -> "Лимит исчерпан"
    else -> "Действует"
}

/**
 * Opens the create or edit form. Saving validates the title (120 characters after trim), the usage
 * limit unless approval is on, and the expiry, then sends the options; create requests carry a
 * request id, edits carry the link's version.
 */
private fun showManagedInviteEditor(parent: Component, controller: DesktopController, conversation: PalConversation, link: PalManagedInviteLink?, onSaved: () -> Unit) {
    val editor = CommunityEditor(parent, controller, if (link == null) "Новая ссылка" else "Изменить ссылку", 520)
    val title = JTextField(link?.title ?: "")
    val expires = JTextField(communityExpiryLabel(link?.expiresAt))
    val usage = JTextField(link?.usageLimit?.toString() ?: "")
    val approval = JCheckBox("Вступление по заявке", link?.requestApproval ?: false)
    // Generated once per editor, so repeated save attempts from the same form send the same
    // request id.
    val attempt = UUID.randomUUID().toString()
    // The usage limit does not apply to approval-based links.
    fun updateUsage() {
        // Also disabled while a save is pending.
        usage.isEnabled = !approval.isSelected && !editor.busy
    }
    fun set(name: String, field: JTextField) {
        editor.body.add(label(name, 13, PalColors.MUTED)); editor.body.add(vGap(5)); field.maximumSize = java.awt.Dimension(Int.MAX_VALUE, 38); editor.body.add(field); editor.body.add(vGap(14))
    }
    set("Название", title); set("Срок (дд.мм.гггг чч:мм), пусто — без срока", expires); set("Количество вступлений, пусто — без лимита", usage)
    editor.body.add(approval)
    approval.addActionListener { updateUsage() }
    // Usage text only counts as a change while approval is off, since the field is disabled
    // otherwise.
    editor.dirty = { title.text.trim() != (link?.title ?: "") || expires.text != communityExpiryLabel(link?.expiresAt) || approval.isSelected != (link?.requestApproval ?: false) || (!approval.isSelected && usage.text != (link?.usageLimit?.toString() ?: "")) }
    editor.onSave = onSave@{
        // Ignores saves after the editor closed or while a request is pending.
        if (!editor.current() || editor.busy) return@onSave
        if (title.text.trim().length > 120) return@onSave editor.status.setText("Название — до 120 символов")
        if (!approval.isSelected && !validInvitationUsage(usage.text.trim())) return@onSave editor.status.setText("Введите число больше нуля")
        // If the expiry text still equals the label of the stored value, that value is reused
        // without parsing; for a new link an untouched field gives null, meaning no expiry. Any
        // parse error shows the date hint.
        val until = try { if (expires.text == communityExpiryLabel(link?.expiresAt)) link?.expiresAt else communityExpiry(expires.text) } catch (error: Exception) { return@onSave editor.status.setText("Укажите будущую дату: дд.мм.гггг чч:мм") }
        // A blank usage field becomes null through toLongOrNull.
        val input = invitationOptions(title.text, until, usage.text.trim().toLongOrNull(), approval.isSelected)
        if (link == null) input.put("requestId", attempt) else input.put("version", link.version)
        editor.working(true)
        controller.communityRequest({ saved, error ->
            if (!editor.current()) return@communityRequest
            // A null result shows the error; success closes the editor through finish and runs
            // onSaved.
            if (saved == null) editor.failure(error) else editor.finish(onSaved)
        }) { api, token -> saveManagedInviteLink(api, token, conversation, link, input) }
    }
    // On open, save is enabled and the usage field takes its state from the approval box.
    editor.open { editor.save.isEnabled = true; updateUsage() }
}

/**
 * Shows one link's state. URL actions appear only for active links, edit and revoke for any
 * non-revoked link, and entrants only when history is supported; delete appears only for revoked
 * links with history support. Successful edit, revoke or delete closes this dialog and calls
 * onChanged instead of refreshing it.
 */
private fun showManagedInviteDetail(parent: Component, controller: DesktopController, conversation: PalConversation, link: PalManagedInviteLink, historySupported: Boolean, onChanged: () -> Unit) {
    val shell = secondaryDialog(parent, link.title.ifBlank { "Приглашение" }, 580, 660)
    val current = bindCommunityDialog(shell, controller)
    val status = uiBodyText("", 13, PalColors.DANGER)
    shell.body.add(rawLabel(inviteStatus(link.status), 16, PalColors.INK, true)); shell.body.add(vGap(10))
    // Example: 3 uses with limit 10 gives "Вступлений: 3 из 10"; without a limit only the count is
    // shown.
    shell.body.add(label("Вступлений: ${link.uses}${link.usageLimit?.let { " из $it" } ?: ""}", 14))
    link.expiresAt?.let { shell.body.add(label("До ${formatServerTime(it)}", 13, PalColors.MUTED)) }
    if (link.requestApproval) shell.body.add(label("Вступление по заявке", 14))
    // The link itself is only offered while it is still active.
    link.url?.takeIf { link.status == "active" }?.let { url ->
        shell.body.add(vGap(12))
        shell.body.add(JTextField(url).apply { isEditable = false; maximumSize = java.awt.Dimension(Int.MAX_VALUE, 38) })
        shell.body.add(outlinedButton("Копировать ссылку") { if (current()) copyText(url) })
        shell.body.add(outlinedButton("QR-код") { if (current()) showManagedInviteQr(shell.dialog, controller, conversation.title, url, link.requestApproval) })
    }
    if (link.status != "revoked") {
        shell.body.add(outlinedButton("Изменить") { if (current()) showManagedInviteEditor(shell.dialog, controller, conversation, link) { shell.dispose(); onChanged() } })
        val revoke = outlinedButton("Отозвать") {}
        revoke.addActionListener {
            if (!current() || !confirmAction(shell.dialog, "Отозвать ссылку?", "По ней больше нельзя будет вступить. Участники останутся.")) return@addActionListener
            // Stays disabled after success because the dialog closes; re-enabled only on failure.
            revoke.isEnabled = false
            controller.communityRequest({ value, error ->
                if (!current()) return@communityRequest
                if (value == null) { revoke.isEnabled = true; status.text = error ?: "Не удалось отозвать" } else { shell.dispose(); onChanged() }
            }) { api, token -> revokeManagedInvite(api, token, conversation, link) }
        }
        shell.body.add(revoke)
    }
    // The entrants button is offered only when history is supported.
    if (historySupported) shell.body.add(outlinedButton("Вступившие") { if (current()) showInviteEntrants(shell.dialog, controller, conversation, link) })
    // Delete is limited to revoked links, and only when history is supported.
    if (historySupported && link.status == "revoked") {
        val delete = outlinedButton("Удалить") {}
        delete.addActionListener {
            if (!current() || !confirmAction(shell.dialog, "Удалить приглашение?", "История этой ссылки будет удалена.")) return@addActionListener
            delete.isEnabled = false
            controller.communityRequest({ deleted, error ->
                if (!current()) return@communityRequest
                if (deleted == null) { delete.isEnabled = true; status.text = error ?: "Не удалось удалить" } else { shell.dispose(); onChanged() }
            }) { api, token -> deleteManagedInviteLink(api, token, conversation, link) }
        }
        shell.body.add(delete)
    }
    shell.body.add(status)
    shell.open()
}

/**
 * Searchable creator picker. Choosing a row or the "all creators" button closes the dialog and
 * passes the creator or null. The loader forwards every result; the panel's own validity check
 * discards stale pages.
 */
private fun showInviteCreators(parent: Component, controller: DesktopController, conversation: PalConversation, onPick: (PalInviteCreator?) -> Unit) {
    val shell = secondaryDialog(parent, "Создатели ссылок", 600, 660, false)
    val panel = CommunityPagedPanel<PalInviteCreator>(
        { it.user.id },
        { query, cursor, valid, complete -> controller.communityRequest({ page, error -> complete(page?.let { CommunityPage(it.creators, it.nextCursor) }, error) }) { api, token -> fetchInviteCreators(api, token, conversation, query, cursor) } },
        { creator -> communityActionRow(creator.user.displayName, "Ссылок: ${creator.linkCount}") { shell.dispose(); onPick(creator) } },
    )
    panel.toolbar.add(outlinedButton("Все создатели") { shell.dispose(); onPick(null) })
    shell.content.add(panel)
    bindCommunityDialog(shell, controller, panel)
    shell.openAfterShown(panel::reload)
}

/**
 * Lists users who joined through one link, without search; a row opens the user's profile.
 */
private fun showInviteEntrants(parent: Component, controller: DesktopController, conversation: PalConversation, link: PalManagedInviteLink) {
    val shell = secondaryDialog(parent, "Вступившие", 640, 680, false)
    val status: JLabel = label("", 12, PalColors.MUTED)
    val panel = CommunityPagedPanel<PalInviteEntrant>(
        { it.user.id },
        { _, cursor, valid, complete -> controller.communityRequest({ page, error ->
            if (!valid()) return@communityRequest
            // Warns when the server says the history is incomplete, and clears the warning
            // otherwise or on failure.
            status.text = if (page != null && !page.historyComplete) "Ранние вступления могут отсутствовать" else ""
            complete(page?.let { CommunityPage(it.members, it.nextCursor) }, error)
        }) { api, token -> fetchInviteEntrants(api, token, conversation, link, cursor) } },
        { entrant -> communityActionRow(entrant.user.displayName, formatServerTime(entrant.joinedAt)) { showUserProfileDialog(shell.dialog, controller, entrant.user) } },
        false,
    )
    panel.heading.add(status)
    shell.content.add(panel)
    bindCommunityDialog(shell, controller, panel)
    shell.openAfterShown(panel::reload)
}

/**
 * Shows the link as a QR code with copy and share actions. Sharing runs in a coroutine scope that
 * bindCommunityDialog cancels when the dialog closes.
 */
private fun showManagedInviteQr(parent: Component, controller: DesktopController, title: String, url: String, approval: Boolean) {
    val shell = secondaryDialog(parent, "QR-код приглашения", 460, 610)
    // SupervisorJob keeps one failed share from cancelling the scope for later ones.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Closing the dialog cancels any pending share job.
    val current = bindCommunityDialog(shell, controller, AutoCloseable { scope.cancel() })
    val status = uiBodyText(if (approval) "Вступление по заявке" else "", 13)
    shell.body.add(ContentBodyText(title, 20))
    shell.body.add(vGap(12))
    shell.body.add(DeviceQrPanel(url, "Приглашение"))
    shell.body.add(vGap(12))
    shell.body.add(status)
    shell.body.add(outlinedButton("Копировать QR-код") {
        if (current()) runCatching {
            // Any failure to build the image or write the clipboard only updates the status text.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(ConversationInvitationImageTransfer(conversationInvitationImage(url)), null)
        }.onFailure { status.text = "Не удалось скопировать QR-код" }
    })
    val share = outlinedButton("Поделиться") {}
    share.addActionListener {
        // The enabled check blocks a second launch while a share is still being prepared.
        if (!current() || !share.isEnabled) return@addActionListener
        share.isEnabled = false
        scope.launch {
            showManagedInviteQrShare(current, shell, status, share, url, title)
        }
    }
    shell.body.add(share)
    shell.open()
}
