package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.io.File
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser
import drabenor.windows.model.canGrantConversationAdminRight
import drabenor.windows.model.editedAdminPermissions
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

// This file shows part of the top-level functions of the Ark services workspace. It holds the
// helpers for moderation decisions, channel post proposals, admin rights of members, author
// moderation and uploads.
// Members declared elsewhere in the file and used here:
//   fun showChannelProposalQueue(parent: Component, controller: DesktopController, channel: PalConversation)
//   fun encode(value: String): String
//   fun formatServerTime(value: String): String
private fun moderationDecisionResult(
    parent: Component,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Решение не сохранено", "Модерация", 0)
    } else {
        onDone()
    }
}
private fun channelProposalQueueResult(
    parent: Component,
    channel: PalConversation,
    controller: DesktopController,
    proposals: JSONArray?,
    error: String?,
) {
    if (proposals == null) { UiDialogs.showMessageDialog(parent, error ?: "Очередь недоступна", "Предложения", 0); return }
    val shell = secondaryDialog(parent, "Предложения · ${channel.title}", 720, 720)
    if (proposals.length() == 0) shell.body.add(emptyPanel("Новых предложений нет", "Предложения подписчиков появятся здесь"))
    for (index in 0 until proposals.length()) {
        // Entries that are not objects are skipped without a message.
        val proposal = proposals.optJSONObject(index) ?: continue
        val id = proposal.optString("id")
        val author = proposal.optJSONObject("author")
        shell.body.add(JPanel(BorderLayout(12, 0)).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 17), BorderFactory.createEmptyBorder(13, 15, 13, 15))
            // The fixed height keeps BoxLayout from stretching one card over the dialog.
            maximumSize = Dimension(Int.MAX_VALUE, 125)
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(boundLabel(13, PalColors.BLUE, true) { author?.optString("displayName", null) ?: uiText("Подписчик") })
                add(vGap(5))
                // Proposals without text carry only an attachment.
                add(
                    if (proposal.optString("text").isBlank()) wrapText("Предложение с вложением", 12, PalColors.INK, 3)
                    else rawWrapText(proposal.optString("text"), 12, PalColors.INK, 3),
                )
                add(vGap(5))
                // Scheduled proposals show their planned time, others their creation time.
                add(label(formatServerTime(proposal.optString("scheduledAt", proposal.optString("createdAt"))), 10, PalColors.MUTED))
            }, BorderLayout.CENTER)
            add(JPanel().apply {
                isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(primaryButton("Опубликовать") { controller.arkObject("/api/v1/conversations/${encode(channel.id)}/post-proposals/${encode(id)}/publish", "POST", JSONObject()) { value, publishError ->
                    if (value == null) UiDialogs.showMessageDialog(shell.dialog, publishError ?: "Не удалось опубликовать", "Предложения", 0) else { shell.dispose(); showChannelProposalQueue(parent, controller, channel) }
                } })
                add(vGap(6))
                add(outlinedButton("Отклонить") { controller.arkObject("/api/v1/conversations/${encode(channel.id)}/post-proposals/${encode(id)}/reject", "POST", JSONObject()) { value, rejectError ->
                    if (value == null) UiDialogs.showMessageDialog(shell.dialog, rejectError ?: "Не удалось отклонить", "Предложения", 0) else { shell.dispose(); showChannelProposalQueue(parent, controller, channel) }
                } })
            }, BorderLayout.EAST)
        })
        shell.body.add(vGap(8))
    }
    shell.open()
}
private fun updatePermissionControls(
    checks: List<Pair<String, JCheckBox>>,
    anonymous: JCheckBox,
    ownerSelfEditable: Boolean,
    editable: Boolean,
    administrator: JCheckBox,
    immutableOwner: Boolean,
    conversation: PalConversation,
) {
    for ((permission, check) in checks) {
        check.isEnabled = when {
            immutableOwner -> false
            // Pinning stays grantable without the administrator box. Every right also has to pass
            // canGrantConversationAdminRight for the editing user's own role and rights.
            editable -> (administrator.isSelected || permission == "pin_messages") && canGrantConversationAdminRight(conversation.role, conversation.adminPermissions, permission)
            else -> false
        }
        // Unticking administrator clears every right except pinning, so hidden rights are not sent
        // later.
        if (editable && !administrator.isSelected && permission != "pin_messages") check.isSelected = false
    }
    // && binds tighter than ||, so the owner editing their own entry may always toggle anonymity.
    anonymous.isEnabled = ownerSelfEditable || editable && administrator.isSelected
    if (editable && !administrator.isSelected) anonymous.isSelected = false
}
private fun saveMemberRights(
    controller: DesktopController,
    accountToken: String?,
    shell: SecondaryDialog,
    save: JButton,
    checks: List<Pair<String, JCheckBox>>,
    member: PalUser,
    immutableOwner: Boolean,
    administrator: JCheckBox,
    conversation: PalConversation,
    anonymous: JCheckBox,
    status: JLabel,
    onDone: () -> Unit,
) {
    // Skips the save if the account changed or the dialog closed after the click.
    if (controller.session?.token != accountToken || !shell.dialog.isDisplayable) return
    // Stays disabled until the request fails, which blocks duplicate submits.
    save.isEnabled = false
    // Ticked rights count only while they are still grantable: always for the owner, otherwise
    // only with administrator, or for pinning.
    val checkedPermissions = checks.filter { (permission, check) ->
        check.isSelected && (immutableOwner || administrator.isSelected || permission == "pin_messages")
    }.map { it.first }.toSet()
    val allowedPermissions = member.adminPermissions
    val requestedPermissions = editedAdminPermissions(
        allowedPermissions,
        checks.map { it.first }.toSet(),
        checkedPermissions,
        immutableOwner || administrator.isSelected,
    )
    controller.arkObject(
        "/api/v1/conversations/${encode(conversation.id)}/members/${encode(member.id)}/admin",
        "PUT",
        JSONObject()
            .put("role", when { immutableOwner -> "owner"; administrator.isSelected -> "admin"; else -> "member" })
            .put("permissions", JSONArray(requestedPermissions))
            .put("anonymous", (immutableOwner || administrator.isSelected) && anonymous.isSelected),
    ) { value, error ->
        if (!shell.dialog.isDisplayable) return@arkObject
        if (value == null) {
            // The dialog stays open with the error so the choices can be retried.
            save.isEnabled = true; status.text = error ?: "Права не сохранены"
        } else {
            shell.dispose(); onDone()
        }
    }
}
private fun memberOwnershipResult(
    shell: SecondaryDialog,
    status: JLabel,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    // A reply that arrives after the dialog closed is dropped.
    if (!shell.dialog.isDisplayable) return
    if (value == null) {
        status.text = error ?: "Владение не передано"
    } else {
        shell.dispose(); onDone()
    }
}
private fun closeOnSessionChange(accountToken: String?, shell: SecondaryDialog, it: DesktopSnapshot) {
    // Also fires on sign-out, when the new token is null.
    if (it.session?.token != accountToken) {
        shell.dispose()
    }
}
private fun isOtherUser(currentUserId: String, it: PalUser) = it.id != currentUserId
private fun authorModerationResult(
    parent: Component,
    controller: DesktopController,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Действие не выполнено", "Модерация", 0)
    } else {
        // optInt gives 0 when the reply has no count.
        controller.showNotice("Удалено сообщений: ${value.optInt("deletedCount")}")
    }
}
/**
 * Uploads run one after another, each started from the previous callback. The first failure stops
 * the chain and reports an empty list, so ids already collected are never passed on. An empty file
 * list finishes at once with no error.
 */
private fun uploadFilesNext(
    files: List<File>,
    onDone: (List<String>, String?) -> Unit,
    ids: MutableList<String>,
    controller: DesktopController,
    index: Int,
) {
    if (index >= files.size) {
        onDone(ids, null)
        return
    }
    // Each file gets its own fresh upload id, so no two requests share one.
    val uploadId = UUID.randomUUID().toString()
    controller.arkUpload("/api/v1/attachments", files[index], uploadId = uploadId) { value, error ->
        val id = value?.optString("id").orEmpty()
        // A reply without an id counts as a failure even when no error text came back.
        if (id.isBlank()) {
            onDone(emptyList(), error ?: "Сервер не подтвердил загрузку ${files[index].name}")
        } else {
            ids.add(id)
            uploadFilesNext(files, onDone, ids, controller, index + 1)
        }
    }
}
