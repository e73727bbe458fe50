package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URLEncoder
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JFileChooser
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JSeparator
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.canRemoveConversationMember
import drabenor.windows.model.PalConversation
import drabenor.windows.model.palConversationAdminRights
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

private val ADMIN_PERMISSION_OPTIONS = palConversationAdminRights.toMap()

fun showAdvancedMemberManager(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    selectedMember: PalUser? = null,
    onDone: () -> Unit
) {
    // Guests never reach the editor. Anyone else needs to be the owner or hold manage_admins.
    if (conversation.role == "guest") return
    if (conversation.role != "owner" && "manage_admins" !in conversation.adminPermissions) return
    val accountToken = controller.session?.token
    val currentUserId = controller.session?.user?.id
    val member = selectedMember ?: chooseConversationMember(
        parent,
        controller,
        conversation,
        if (conversation.kind == "channel") "Роли канала" else "Роли группы"
    ) ?: return
    // The member chooser can stay open while the account changes, so the token is compared again
    // before building the editor for the old account's data.
    if (controller.session?.token != accountToken) return
    val shell = secondaryDialog(parent, "Права · ${member.displayName}", 590, 660)
    val isOwner = member.role == "owner"
    // An owner can adjust only their own entry, and only the rights and anonymity, never the role.
    val canEditOwner = isOwner && member.id == currentUserId
    // Owners are never editable here. A non-owner with manage_admins can edit plain members and
    // their own admin entry, but not other admins.
    val canEdit =
        "manage_admins" in conversation.adminPermissions && !isOwner &&
            (conversation.role == "owner" || member.role != "admin" || member.id == currentUserId)
    val asAdmin = JCheckBox("Администратор", member.role in setOf("owner", "admin"))
    asAdmin.isEnabled = canEdit
    val anonymous = JCheckBox("Публиковать анонимно", member.adminAnonymous)
    // Topic management applies only to groups, so channels never show that right.
    val rightOptions = ADMIN_PERMISSION_OPTIONS.filterKeys { it != "manage_topics" || conversation.kind == "group" }
    val rightControls = rightOptions.map { (key, title) ->
        key to JCheckBox(title, key in member.adminPermissions)
    }
    fun updatePermissionControls() {
        val editableRights = asAdmin.isSelected || canEditOwner
        rightControls.forEach { (_, checkbox) ->
            checkbox.isEnabled = canEdit && editableRights
            // While the admin box is checked and editable, every run checks all rights, including
            // the first run when the dialog opens.
            if (asAdmin.isSelected && canEdit) checkbox.isSelected = true
        }
        // Anonymity is editable by the owner for themselves, or by the conversation owner for
        // anyone else.
        anonymous.isEnabled = canEditOwner || (conversation.role == "owner" && !isOwner)
    }
    asAdmin.addActionListener { updatePermissionControls() }
    updatePermissionControls()
    val status = label(" ", 12, PalColors.DANGER)
    lateinit var save: JButton
    save = primaryButton("Сохранить права") {
        if (controller.session?.token != accountToken) return@primaryButton
        if (!shell.dialog.isDisplayable) return@primaryButton
        val permissions = rightControls.filter { it.second.isSelected }.map { it.first }
        val role = when {
            isOwner -> "owner"
            asAdmin.isSelected -> "admin"
            else -> "member"
        }
        // The check runs only when the role can be changed, so an owner saving their own entry may
        // save an empty rights list.
        if (asAdmin.isEnabled && role == "admin" && permissions.isEmpty()) {
            status.text = "Выберите хотя бы одно разрешение администратора"
            return@primaryButton
        }
        // Save stays disabled until the response arrives, which blocks a second request while one
        // is pending.
        save.isEnabled = false
        val finishSave: () -> Unit = {
            save.isEnabled = true
            status.text = "Сохранено"
            onDone()
        }
        // A disabled admin box means the role is not editable, so only the anonymity flag is sent,
        // through a separate endpoint.
        if (asAdmin.isEnabled) {
            controller.arkObject(
                "/api/v1/conversations/${encode(conversation.id)}/members/${encode(member.id)}/role",
                "PUT",
                    JSONObject()
                        .put("role", role)
                        .put("permissions", JSONArray(permissions))
                        .put("anonymous", anonymous.isSelected && !isOwner && role != "member")
                    .put("note", "")
            ) { json, error ->
                if (controller.session?.token != accountToken) return@arkObject
                // The dialog may have closed while the request ran, so its widgets are left
                // untouched.
                if (!shell.dialog.isDisplayable) return@arkObject
                if (error == null && json != null) {
                    finishSave()
                    return@arkObject
                }
                save.isEnabled = true
                status.text = error ?: "Не удалось сохранить"
            }
        } else {
            controller.arkObject(
                "/api/v1/conversations/${encode(conversation.id)}/admin-anonymous",
                "PUT",
                JSONObject().put("enabled", anonymous.isSelected)
            ) { json, error ->
                if (controller.session?.token != accountToken) return@arkObject
                if (!shell.dialog.isDisplayable) return@arkObject
                if (error == null && json != null) finishSave() else {
                    save.isEnabled = true
                    status.text = error ?: "Не удалось сохранить"
                }
            }
        }
    }
    save.maximumSize = Dimension(Int.MAX_VALUE, 44)
    save.isEnabled = canEditOwner || canEdit
    shell.body.add(asAdmin)
    shell.body.add(anonymous)
    shell.body.add(vGap(10))
    shell.body.add(JSeparator())
    rightControls.forEach { (_, checkbox) -> shell.body.add(checkbox) }
    if (!isOwner && conversation.role == "owner") {
        shell.body.add(vGap(10))
        val transfer = outlinedButton("Передать владение") {
            val confirmed = confirmAction(
                shell.dialog,
                "Передать владение?",
                "Вы перестанете быть владельцем ${if (conversation.kind == "channel") "канала" else "группы"}."
            )
            if (!confirmed || controller.session?.token != accountToken) return@outlinedButton
            if (shell.dialog.isDisplayable) {
                controller.arkObject(
                    "/api/v1/conversations/${encode(conversation.id)}/members/${encode(member.id)}/transfer-ownership",
                    "POST",
                    JSONObject()
                ) { json, error ->
                    if (error == null && json != null) {
                        shell.dismiss()
                        onDone()
                    } else status.text = error ?: "Не удалось передать владение"
                }
            }
        }
        transfer.maximumSize = Dimension(210, 38)
        shell.body.add(transfer)
    }
    shell.body.add(vGap(10))
    shell.body.add(status)
    shell.body.add(Box.createVerticalGlue())
    shell.body.add(save)
    // Close the editor once the signed-in account changes.
    val subscription = controller.addListener { snapshot ->
        if (snapshot.session?.token != accountToken) shell.dismiss()
    }
    // The account listener lives only as long as the dialog. Closing it in any way releases the
    // subscription.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) { subscription.close() }
    })
    shell.open()
}

fun channelAuthorModerationActions(
    channel: PalConversation,
    author: PalUser,
    currentUserId: String?
): List<ChannelAuthorModerationAction> {
    // Only channels and groups have author moderation. Guests, the author themselves, and users
    // without delete_messages get no actions.
    if (channel.kind !in setOf("channel", "group") || channel.role == "guest") return emptyList()
    return if (
        author.id != currentUserId &&
        "delete_messages" in channel.adminPermissions
    ) {
        val canBlock = canRemoveConversationMember(channel, author, currentUserId, true)
        // Actions that block the user are dropped when the author cannot be removed, and the rest
        // stay available.
        ChannelAuthorModerationAction.entries.filter { !it.blockUser || canBlock }
    } else {
        emptyList()
    }
}

fun showAuthorModeration(parent: Component, controller: DesktopController, channel: PalConversation) {
    if (channel.role == "guest" || "delete_messages" !in channel.adminPermissions) return
    val accountToken = controller.session?.token
    val currentUserId = controller.session?.user?.id
    val author = chooseConversationMember(parent, controller, channel, "Модерация автора") { member ->
        member.id != currentUserId
    } ?: return
    if (controller.session?.token != accountToken) return
    val actions = channelAuthorModerationActions(channel, author, currentUserId).toTypedArray()
    // With no action allowed, the flow ends without a message.
    if (actions.isEmpty()) return
    val action = UiDialogs.showInputDialog(
        parent,
        "Действие",
        "Модерация автора",
        JOptionPane.WARNING_MESSAGE,
        null,
        actions,
        actions.first(),
        null
    ) as? ChannelAuthorModerationAction ?: return
    // The token is checked again after confirmation because the account may have changed while the
    // prompt was open.
    if (!confirmAction(
            parent,
            "Применить действие?",
            "Изменение затронет сообщения выбранного автора в канале."
        ) ||
        controller.session?.token != accountToken
    ) return
    controller.arkObject(
        "/api/v1/conversations/${encode(channel.id)}/authors/${encode(author.id)}/moderate",
        "POST",
        action.requestBody()
    ) { json, error ->
        if (json != null) {
            info(parent, "Действие применено к сообщениям автора.")
        } else {
            // Failures go to the shared settings message, which needs a render to appear.
            controller.settingsMessage = error ?: "Не удалось применить действие"
            controller.render()
        }
    }
}

private fun liveModeTitle(value: String) = when (value) {
    "broadcast" -> "Трансляция"
    "group_audio" -> "Голосовая комната"
    "group_video" -> "Групповой разговор"
    else -> "ПалЭфир"
}

private fun liveStatusTitle(value: String) = when (value) {
    "draft" -> "черновик"
    "scheduled" -> "запланирован"
    "starting" -> "запускается"
    "live" -> "в эфире"
    "ending" -> "завершается"
    "ended" -> "завершён"
    "failed" -> "ошибка"
    "cancelled" -> "отменён"
    else -> value
}

private fun uploadFiles(
    controller: DesktopController,
    files: List<File>,
    onDone: (List<String>, String?) -> Unit
) {
    // An empty list completes at once with no ids and no error.
    if (files.isEmpty()) {
        onDone(emptyList(), null)
        return
    }
    val result = mutableListOf<String>()
    fun uploadNext(index: Int) {
        // Files upload one at a time in list order. The first failure stops the chain and passes
        // along the ids gathered so far together with the error.
        if (index == files.size) {
            onDone(result, null)
            return
        }
        controller.uploadMedia(files[index]) { id, error ->
            if (id == null) onDone(result, error ?: "Не удалось передать файл")
            else {
                result += id
                uploadNext(index + 1)
            }
        }
    }
    uploadNext(0)
}

private fun chooseFiles(parent: Component): List<File> {
    val chooser = JFileChooser().apply {
        dialogTitle = "Выберите файлы"
        isMultiSelectionEnabled = true
    }
    // Cancelling the chooser yields an empty list rather than null.
    return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFiles.toList() else emptyList()
}

/**
 * URLEncoder applies form encoding with UTF-8, so a space becomes "+", not "%20".
 */
fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

private fun jsonStrings(values: JSONArray?): List<String> =
    if (values == null) emptyList() else (0 until values.length()).mapNotNull { values.optString(it).takeIf(String::isNotBlank) }
