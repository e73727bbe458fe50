/*
 * Builds and shows the settings window for one group or channel. It has editable profile fields, a
 * paged member list, buttons that open further management windows and a save button that sends the
 * edited values through the controller. Each user action first checks, through currentForm, that
 * the session token captured at open still matches, and disposes the window when it does not. A
 * controller listener refreshes the member count and the add button, and closes the window if the
 * account changes or the conversation leaves the snapshot. Closing the window releases that
 * subscription and the member panel.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser
import drabenor.windows.model.canInviteConversationMembers
import drabenor.windows.model.canManageConversationTopics
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

// Repeat of showManagedConversationDialog (SecondaryDialogs.kt) with its local helpers and the
// updateConversation save; SecondaryDialogs.kt calls the hoisted helpers instead. Kept out of the build.
fun showManagedConversationDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation
) {
    // Sub-dialogs get the latest copy of this conversation from the controller, so they see
    // refreshed role and permissions; the object passed in is the fallback once it is no longer
    // listed.
    fun currentSpace(): PalConversation =
        controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation

    // Returns true while the session token equals the one captured at open; otherwise it disposes
    // the window and returns false so the caller stops. A captured null token matches only a null
    // current session.
    fun currentForm(
        dialog: SecondaryDialog,
        controller: DesktopController,
        accountToken: String?
    ): Boolean {
        if (controller.session?.token == accountToken) return true
        dialog.dialog.dispose()
        return false
    }

    fun updateJoinPolicy(
        access: JComboBox<String>,
        accessValues: LinkedHashMap<String, String>,
        join: JComboBox<String>,
        joinValues: LinkedHashMap<String, String>,
        canEditProfile: Boolean
    ) {
        // Maps the shown access label back to its key; first throws if the selected item is not
        // one of the accessValues labels.
        val publicSpace = accessValues.entries.first { it.value == access.selectedItem }.key == "public"
        // The selection is read before rebuilding, because removeAllItems clears it.
        val selected = join.selectedItem
        join.removeAllItems()
        // A public space drops "invite_only" and offers two entries, while a private one offers
        // all three.
        joinValues.filterNot { publicSpace && it.key == "invite_only" }.forEach { join.addItem(it.value) }
        join.isEnabled = canEditProfile
        // A previous choice that is still offered is kept: private "По заявке" switched to public
        // stays "По заявке". Private "Только по приглашению" switched to public falls to "open".
        // Otherwise the first re-added item stays selected, as Swing selects it on the first
        // addItem.
        if (selected != null && (0 until join.itemCount).any { join.getItemAt(it) == selected }) {
            join.selectedItem = selected
        } else if (publicSpace) {
            // A public space whose previous choice is no longer offered ends on "open".
            join.selectedItem = joinValues["open"]
        }
    }

    // Adds a full-width button that passes the token check, hides this window while action runs
    // and shows it again as soon as action returns.
    fun manage(
        dialog: SecondaryDialog,
        accountToken: String?,
        title: String,
        action: () -> Unit
    ) {
        val button = outlinedButton(title) {
            if (currentForm(dialog, controller, accountToken)) {
                dialog.dialog.isVisible = false
                action()
                dialog.dialog.isVisible = true
            }
        }
        button.maximumSize = Dimension(Int.MAX_VALUE, 36)
        dialog.body.add(button)
        dialog.body.add(vGap(6))
    }

    val dialog = secondaryDialog(
        parent,
        if (conversation.kind == "channel") "Настройки канала" else "Настройки группы",
        640,
        760
    )
    // Captured once; currentForm and the snapshot listener compare the live session against it.
    val accountToken = controller.session?.token
    // Read from the conversation as opened and never recomputed, so enablement does not follow
    // later permission changes.
    val canEditProfile = conversation.adminPermissions.contains("edit_profile")
    val title = JTextField(conversation.title).apply {
        maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val description = JTextArea(conversation.description, 4, 24).apply {
        font = palFont(13)
        lineWrap = true
        wrapStyleWord = true
        border = BorderFactory.createEmptyBorder(8, 10, 8, 10)
    }
    val accessValues = linkedMapOf(
        "private" to "Закрытое",
        "public" to "Публичное"
    )
    val joinValues = linkedMapOf(
        "invite_only" to "Только по приглашению",
        "approval" to "По заявке",
        "open" to "Свободный вход"
    )
    val access = JComboBox(accessValues.values.toTypedArray()).localizeChoices().apply {
        // An unknown or missing access mode shows as "Закрытое".
        selectedItem = accessValues[conversation.accessMode] ?: accessValues.getValue("private")
        maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val join = JComboBox(joinValues.values.toTypedArray()).localizeChoices().apply {
        // An unknown join policy shows as "Только по приглашению", before updateJoinPolicy may
        // replace it below.
        selectedItem = joinValues[conversation.joinPolicy] ?: joinValues.getValue("invite_only")
        maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val comments = JCheckBox("Разрешить комментарии к публикациям", conversation.commentsEnabled).apply {
        isOpaque = false
        font = palFont(13)
    }
    title.isEnabled = canEditProfile
    description.isEnabled = canEditProfile
    access.isEnabled = canEditProfile
    join.isEnabled = canEditProfile
    comments.isEnabled = canEditProfile
    // The listener rebuilds the join list on each access change. The direct call applies the same
    // rule to the initial state, so a public conversation stored as invite_only opens showing
    // "Свободный вход".
    access.addActionListener { updateJoinPolicy(access, accessValues, join, joinValues, canEditProfile) }
    updateJoinPolicy(access, accessValues, join, joinValues, canEditProfile)

    // Linking candidates are the other groups where this account has edit_profile.
    val linkedChats = controller.conversations.filter {
        it.kind == "group" && it.id != conversation.id && it.adminPermissions.contains("edit_profile")
    }
    val linkedOptions = listOf("Не связан") + linkedChats.map { it.title }
    // If linkedChatId matches the second candidate, the combo opens on index 2; a null or
    // unmatched id opens on 0.
    val linked = JComboBox(linkedOptions.toTypedArray()).apply {
        // Index 0 is the "not linked" entry, chats follow shifted by one.
        selectedIndex = linkedChats.indexOfFirst { it.id == conversation.linkedChatId }.let { if (it < 0) 0 else it + 1 }
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        isEnabled = canEditProfile
    }

    dialog.body.add(label("Название", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(title)
    dialog.body.add(vGap(13))
    dialog.body.add(label("Описание", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(JScrollPane(description).apply {
        border = lineBorder(PalColors.LINE, 13)
    })
    dialog.body.add(vGap(13))
    dialog.body.add(label("Доступ", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(access)
    dialog.body.add(vGap(10))
    dialog.body.add(label("Вступление", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(join)
    // The comments checkbox and the linked chat picker appear only for channels, and the save
    // sends their values only for channels.
    if (conversation.kind == "channel") {
        dialog.body.add(vGap(12))
        dialog.body.add(comments)
        dialog.body.add(vGap(8))
        dialog.body.add(label("Связанный чат", 11, PalColors.MUTED, true))
        dialog.body.add(vGap(5))
        dialog.body.add(linked)
    }
    dialog.body.add(vGap(18))

    val memberSummary = label("Участники · ${conversation.memberCount}", 16, PalColors.INK, true)
    val memberStatus = uiBodyText("", 14, PalColors.DANGER).apply {
        isVisible = false
    }
    // lateinit because the add button's callback refers to the panel that is built later; the
    // callback only runs on a click, after the assignment.
    lateinit var members: CommunityPagedPanel
    val addMembers = outlinedButton("Добавить") {
        if (currentForm(dialog, controller, accountToken)) {
            // When the add-members window reports back, this window is shown again and the member
            // list is asked to load, provided the account is unchanged.
            showAddMembersDialog(dialog.dialog, controller, currentSpace()) {
                if (currentForm(dialog, controller, accountToken)) {
                    dialog.dialog.isVisible = true
                    members.ensureLoaded()
                }
            }
        }
    }.apply {
        preferredSize = Dimension(118, 34)
        // Uses the conversation's current state; the snapshot listener keeps this enablement up to
        // date.
        isEnabled = canInviteConversationMembers(currentSpace())
    }
    dialog.body.add(JPanel(BorderLayout()).apply {
        isOpaque = false
        add(memberSummary, BorderLayout.CENTER)
        add(addMembers, BorderLayout.EAST)
    })
    dialog.body.add(vGap(7))
    // Opening a member hides this window and shows the profile; onBack restores the window and
    // reloads the list. The trailing lambda answers with the result of the token check.
    members = communityMembersPanel(
        controller,
        conversation,
        "members",
        onOpenMember = { member: PalUser ->
            if (currentForm(dialog, controller, accountToken)) {
                // Clears an earlier member error before leaving the window.
                memberStatus.text = ""
                memberStatus.isVisible = false
                dialog.dialog.isVisible = false
                openProfileFromConversationMember(
                    owner = dialog.dialog,
                    controller = controller,
                    community = currentSpace(),
                    member = member,
                    onBack = {
                        if (currentForm(dialog, controller, accountToken)) {
                            dialog.dialog.isVisible = true
                            members.ensureLoaded()
                        }
                    }
                )
            }
        }
    ) { _: PalUser ->
        currentForm(dialog, controller, accountToken)
    }.apply {
        border = BorderFactory.createEmptyBorder(5, 0, 0, 0)
        // The same height of 264 in the preferred, maximum and minimum sizes keeps the list height
        // fixed.
        preferredSize = Dimension(540, 264)
        maximumSize = Dimension(Int.MAX_VALUE, 264)
        minimumSize = Dimension(200, 264)
    }
    dialog.body.add(members)
    dialog.body.add(memberStatus)
    dialog.body.add(vGap(12))

    manage(dialog, accountToken, "Участники") {
        showCommunityMembers(dialog.dialog, controller, currentSpace())
    }
    manage(dialog, accountToken, "Администраторы") {
        showCommunityMembers(dialog.dialog, controller, currentSpace(), "admins")
    }
    manage(dialog, accountToken, "Недавние действия") {
        showCommunityActions(dialog.dialog, controller, currentSpace())
    }
    // Invitation and join-request buttons need the owner role or invite_members. As with the
    // buttons below, they are decided once from the opened conversation.
    if (conversation.role == "owner" || conversation.adminPermissions.contains("invite_members")) {
        manage(dialog, accountToken, "Приглашения") {
            showManagedInvitations(dialog.dialog, controller, currentSpace())
        }
        manage(dialog, accountToken, "Заявки на вступление") {
            showCommunityMembers(dialog.dialog, controller, currentSpace(), "requests")
        }
    }
    if (conversation.adminPermissions.contains("ban_members")) {
        manage(dialog, accountToken, "Удалённые пользователи") {
            showCommunityMembers(dialog.dialog, controller, currentSpace(), "blocked")
        }
        // Permission settings are offered only for groups, even with ban_members.
        if (conversation.kind == "group") {
            manage(dialog, accountToken, "Разрешения") {
                showMemberPermissions(dialog.dialog, controller, currentSpace())
            }
        }
    }
    if (conversation.adminPermissions.contains("edit_profile")) {
        manage(dialog, accountToken, "Реакции") {
            showCommunityReactions(dialog.dialog, controller, currentSpace())
        }
    }
    // The topics button is offered only for groups whose role and permissions pass
    // canManageConversationTopics.
    if (conversation.kind == "group" &&
        canManageConversationTopics(conversation.role, conversation.adminPermissions)
    ) {
        manage(dialog, accountToken, "Темы") {
            showTopicSettings(dialog.dialog, controller, currentSpace())
        }
    }

    val saveStatus = uiBodyText("", 14, PalColors.DANGER).apply {
        isVisible = false
    }
    // lateinit because the click handler disables the button it belongs to.
    lateinit var saveSettings: JButton
    saveSettings = primaryButton("Сохранить настройки") {
        if (currentForm(dialog, controller, accountToken)) {
            saveStatus.text = ""
            saveStatus.isVisible = false
            // The button stays disabled while the request is pending. Both callbacks re-enable it
            // before the token check, so it is restored even when the window is about to close.
            saveSettings.isEnabled = false
            // Fields this account cannot edit are passed as null, and so are channel-only fields
            // for a group.
            controller.updateConversation(
                conversationId = conversation.id,
                title = if (canEditProfile) title.text.trim() else null,
                description = if (canEditProfile) description.text.trim() else null,
                commentsEnabled = if (canEditProfile && conversation.kind == "channel") comments.isSelected else null,
                linkedChatId = if (canEditProfile && conversation.kind == "channel") {
                    // Subtracting one undoes the "Не связан" shift. Index 0 gives -1, getOrNull
                    // yields null, and nothing is linked.
                    linkedChats.getOrNull(linked.selectedIndex - 1)?.id
                } else {
                    null
                },
                accessMode = if (canEditProfile) accessValues.entries.first { it.value == access.selectedItem }.key else null,
                joinPolicy = if (canEditProfile) joinValues.entries.first { it.value == join.selectedItem }.key else null,
                onSuccess = { current ->
                    saveSettings.isEnabled = true
                    if (!currentForm(dialog, controller, accountToken)) return@updateConversation
                    val error = current.communityActionError?.takeIf { it.isNotBlank() }
                    if (error == null) {
                        // A missing or blank communityActionError counts as success and closes the
                        // window. Any other text stays visible under the save button.
                        dialog.dialog.dispose()
                        return@updateConversation
                    }
                    saveStatus.text = error
                    saveStatus.isVisible = true
                },
                onFailure = {
                    saveSettings.isEnabled = true
                    if (!currentForm(dialog, controller, accountToken)) return@updateConversation
                    saveStatus.text = "Сеть недоступна"
                    saveStatus.isVisible = true
                }
            )
        }
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        // Without edit_profile the whole save is unavailable, although the management buttons
        // still work.
        isEnabled = canEditProfile
    }
    dialog.content.add(JPanel(BorderLayout(0, 8)).apply {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(8, 26, 18, 26)
        add(saveStatus, BorderLayout.NORTH)
        add(saveSettings, BorderLayout.CENTER)
        saveSettings.preferredSize = Dimension(400, 40)
    }, BorderLayout.SOUTH)
    // Left-aligns every body child. It has to run after all the adds, because components added
    // later would keep their own alignment.
    dialog.body.components.filterIsInstance<JComponent>().forEach { it.alignmentX = 0f }

    // With a null captured token this check is skipped, unlike in currentForm. A changed token or
    // a conversation missing from the snapshot disposes the window.
    val subscription = controller.addListener { snapshot: DesktopSnapshot ->
        if (accountToken != null && controller.session?.token != accountToken) {
            dialog.dialog.dispose()
            return@addListener
        }
        val current = snapshot.conversations.firstOrNull { it.id == conversation.id }
        if (current == null) {
            dialog.dialog.dispose()
            return@addListener
        }
        memberSummary.text = "Участники · ${current.memberCount}"
        addMembers.isEnabled = canInviteConversationMembers(current)
        // Passes whether the refreshed conversation is a channel.
        members.configurePrivacyMode(current.kind == "channel")
    }
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        // windowClosed follows dispose, so each disposal path above ends here and the listener
        // stops reaching a dead window.
        override fun windowClosed(event: WindowEvent) {
            subscription.close()
            members.dispose()
        }
    })
    // The first member load is deferred until the window is on screen.
    dialog.openAfterShown(members::ensureLoaded)
}
