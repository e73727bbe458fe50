/*
 * Builds two admin dialogs on top of CommunityEditor for a group conversation. The first edits
 * send rights, member actions and slow mode, either as group-wide defaults or as an exception for
 * one member; the second edits the group's reaction policy. Each dialog follows the same path:
 * open runs load, which fetches JSON through controller.communityRequest, parses it into a local
 * snapshot and fills the widgets from it. The dirty hook compares the widgets with that snapshot,
 * and onSave builds a request body from both. Every callback checks editor.current() first, so a
 * reply that arrives after the dialog has moved on changes nothing.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.groupPermissionsBody
import drabenor.windows.data.memberExceptionBody
import drabenor.windows.data.memberPermissions
import drabenor.windows.data.reactionSettings
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalGroupSendPermissions
import drabenor.windows.model.PalMemberActions
import drabenor.windows.model.PalMemberException
import drabenor.windows.model.PalReactionPolicy
import drabenor.windows.model.PalUser
import drabenor.windows.model.memberPinLabel
import drabenor.windows.model.palMemberSendRights
import drabenor.windows.model.palSlowModeLabel
import drabenor.windows.model.palSlowModeOptions
import drabenor.windows.model.parseGroupSendPermissions
import drabenor.windows.model.parseMemberException
import drabenor.windows.model.parseReactionPolicy
import drabenor.windows.state.DesktopController

// Parses "dd.MM.uuuu HH:mm" in the local zone; blank input means no expiry.
fun communityExpiry(value: String): String? = value.trim().takeIf { it.isNotBlank() }?.let {
    // STRICT resolving with uuuu rejects impossible values such as day 31 in a 30-day month
    // instead of adjusting them. A parse error or a time that is not in the future throws, and
    // save catches both; the result is the ISO-8601 text of Instant.toString.
    LocalDateTime.parse(it, DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT))
        .atZone(ZoneId.systemDefault()).toInstant()
        .also { at -> require(at.isAfter(Instant.now())) { "Выберите время в будущем" } }
        .toString()
}

/**
 * Null maps to an empty field, which communityExpiry reads back as no expiry; save compares the
 * field to this label to tell whether the user touched it.
 */
fun communityExpiryLabel(value: String?): String = value?.let { formatServerTime(it) } ?: ""

fun showMemberPermissions(parent: Component, controller: DesktopController, conversation: PalConversation, member: PalUser? = null, onSaved: () -> Unit = {}) {
    // The dialog silently does not open for non-group chats or for admins lacking ban_members; a
    // null member edits group defaults, otherwise that member's exception.
    if (conversation.kind != "group" || "ban_members" !in conversation.adminPermissions) return
    val editor = CommunityEditor(parent, controller, if (member == null) "Разрешения" else "Права участника", 770)
    var group: PalGroupSendPermissions? = null
    var exception: PalMemberException? = null
    // associate yields an insertion-ordered map, so checkboxes appear in palMemberSendRights order
    // and their keys are the only rights this dialog edits.
    val checks = palMemberSendRights.associate { (key, title) -> key to JCheckBox(title) }
    val invite = JCheckBox("Добавлять участников")
    val profile = JCheckBox("Изменять профиль группы")
    // Indexes match the pin combo items, so pin.selectedIndex maps straight back to a server
    // value.
    val pinValues = listOf("own", "all", "none")
    val pin = JComboBox(pinValues.map(::memberPinLabel).toTypedArray()).localizeChoices()
    val pinAllowed = JCheckBox("Закреплять сообщения")
    val slow = JComboBox(palSlowModeOptions.map(::palSlowModeLabel).toTypedArray()).localizeChoices()
    val expiry = JTextField().apply { maximumSize = Dimension(Int.MAX_VALUE, 38) }
    val actions = ScrollableColumn()
    val timing = ScrollableColumn()

    fun allowed(): Set<String> = checks.filterValues { it.isSelected }.keys

    // Parsed as (denied minus editable keys) plus editable keys now unchecked, where editable
    // means a check key the group allows by default. Example: denied {a,x}, defaultAllowed {a,b},
    // a checked and b unchecked gives {x,b}.
    fun denied(): Set<String> =
        (exception?.denied ?: emptySet()) - checks.keys.intersect(exception?.defaultAllowed ?: emptySet()) + checks
            .filter { (key, check) -> key in (exception?.defaultAllowed ?: emptySet()) && !check.isSelected }.keys

    // Same rule for actions: an action is editable only when the group default grants it, or for
    // pinning when the default is not "none".
    fun deniedActions(): Set<String> {
        val editable = buildSet {
            if (exception?.defaultActions?.invite == true) add("invite_members")
            if (exception?.defaultActions?.edit == true) add("edit_profile")
            if (exception?.defaultActions?.pin != "none") add("pin_messages")
        }
        // Denials the dialog cannot edit are kept as they were.
        val retained = (exception?.deniedActions ?: emptySet()) - editable
        return retained + buildSet {
            if (!invite.isSelected && exception?.defaultActions?.invite == true) add("invite_members")
            if (!profile.isSelected && exception?.defaultActions?.edit == true) add("edit_profile")
            if (!pinAllowed.isSelected && exception?.defaultActions?.pin != "none") add("pin_messages")
        }
    }

    fun actionDraft(): PalMemberActions =
        PalMemberActions(invite.isSelected, profile.isSelected, pinValues[pin.selectedIndex])

    // Group mode compares only rights the dialog shows, and compares slow mode only when the
    // server reported it, matching the hidden timing section.
    fun changed(): Boolean {
        if (member == null) {
            val value = group ?: return false
            return allowed() != value.allowed.intersect(checks.keys) ||
                actionDraft() != value.actions ||
                value.slowModeSeconds != null && palSlowModeOptions[slow.selectedIndex] != value.slowModeSeconds
        }
        val value = exception ?: return false
        return denied() != value.denied ||
            deniedActions() != value.deniedActions ||
            expiry.text != communityExpiryLabel(value.until)
    }

    fun save(reset: Boolean = false) {
        // Does nothing until load has filled the snapshot for the current mode, or while a request
        // is running.
        if (!editor.current() || editor.busy || (if (member == null) group == null else exception == null)) return
        val until = try {
            if (reset) null
            else if (expiry.text == communityExpiryLabel(exception?.until)) exception?.until
            else communityExpiry(expiry.text)
        } catch (e: Exception) {
            editor.status.text = "Укажите будущую дату: дд.мм.гггг чч:мм"
            return
        }
        val body = if (member == null) {
            // Rights the dialog does not show are kept: allowed {a,z} with checks {a,b} and only b
            // ticked gives {z,b}.
            groupPermissionsBody(group!!, group!!.allowed - checks.keys + allowed(),
                actionDraft(), palSlowModeOptions[slow.selectedIndex])
        } else {
            // Resetting clears every denial and the expiry while still sending the loaded
            // exception.
            memberExceptionBody(exception!!, if (reset) emptySet() else denied(),
                until, if (reset) emptySet() else deniedActions())
        }
        editor.working(true)
        controller.communityRequest({ saved, error ->
            if (editor.current()) {
                if (saved == null) {
                    editor.failure(error)
                } else {
                    // The controller is refreshed before the editor finishes and calls onSaved.
                    controller.refresh(); editor.finish(onSaved)
                }
            }
        }) { api, token -> api.memberPermissions(token, conversation.id, member?.id, body) }
    }

    // Fills the widgets from the reply and re-enables saving, which load disabled.
    fun receive(json: JSONObject) {
        if (member == null) {
            group = parseGroupSendPermissions(json)
            val value = group!!
            checks.forEach { (key, check) -> check.isSelected = key in value.allowed }
            invite.isSelected = value.actions.invite
            profile.isSelected = value.actions.edit
            pin.selectedIndex = pinValues.indexOf(value.actions.pin)
            actions.isVisible = value.actionsSupported
            // An unknown or missing slow-mode value selects the first option instead of leaving
            // the combo at -1.
            slow.selectedIndex = palSlowModeOptions.indexOf(value.slowModeSeconds ?: 0).coerceAtLeast(0)
            timing.isVisible = value.slowModeSeconds != null
        } else {
            exception = parseMemberException(json)
            val value = exception!!
            checks.forEach { (key, check) ->
                check.isSelected = key in value.defaultAllowed && key !in value.denied
                // A right or action the group itself withholds stays disabled, so a member
                // exception can only deny, never grant beyond the group default.
                check.isEnabled = key in value.defaultAllowed
            }
            invite.isSelected = value.defaultActions.invite && "invite_members" !in value.deniedActions
            invite.isEnabled = value.defaultActions.invite
            profile.isSelected = value.defaultActions.edit && "edit_profile" !in value.deniedActions
            profile.isEnabled = value.defaultActions.edit
            pinAllowed.isSelected = value.defaultActions.pin != "none" && "pin_messages" !in value.deniedActions
            pinAllowed.isEnabled = value.defaultActions.pin != "none"
            actions.isVisible = value.actionsSupported
            expiry.text = communityExpiryLabel(value.until)
        }
        editor.status.text = ""
        editor.save.isEnabled = true
        editor.shell.revalidate(); editor.shell.repaint()
    }

    // Save stays disabled until receive succeeds, so a failed load cannot submit stale widgets.
    fun load() {
        editor.save.isEnabled = false
        editor.working(true)
        editor.status.text = "Загружаем…"
        controller.communityRequest({ value, error ->
            if (editor.current()) {
                editor.working(false)
                if (value == null) {
                    editor.status.text = error ?: "Не удалось загрузить"
                } else {
                    receive(value)
                }
            }
        }) { api, token -> api.memberPermissions(token, conversation.id, member?.id).also {
            // Parsed here as well so a malformed response fails inside the request.
            if (member == null) parseGroupSendPermissions(it) else parseMemberException(it)
        } }
    }

    editor.body.apply {
        member?.let {
            add(rawLabel(it.displayName, 17, PalColors.INK, true))
            add(vGap(10))
        }
        add(label("Участникам разрешено", 14, PalColors.BLUE, true))
        add(vGap(8))
        checks.values.forEach { add(it) }
        add(vGap(12))
        actions.add(invite)
        actions.add(profile)
        if (member == null) {
            actions.add(label("Закрепление сообщений", 13, PalColors.MUTED))
            actions.add(pin)
        } else {
            actions.add(pinAllowed)
        }
        add(actions)
        add(vGap(14))
        if (member == null) {
            timing.add(label("Медленный режим", 14, PalColors.BLUE, true))
            timing.add(slow)
            add(timing)
            add(vGap(12))
            // Opens the member list filtered to restricted members; ignored while a request is
            // running.
            add(outlinedButton("Исключения") {
                if (!editor.busy) showCommunityMembers(editor.shell.dialog, controller, conversation, "restricted")
            })
        } else {
            add(label("До (дд.мм.гггг чч:мм), пусто — навсегда", 13, PalColors.MUTED))
            add(expiry)
            add(vGap(8))
            // Saves immediately with reset, without confirmation.
            add(outlinedButton("Снять ограничения") {
                save(reset = true)
            })
        }
        add(vGap(12))
        add(outlinedButton("Загрузить заново") {
            // Reloading discards edits, so confirmation is asked only when changed() reports
            // differences.
            if (!editor.busy && (!changed() ||
                    confirmAction(editor.shell.dialog, "Загрузить настройки?", "Несохранённые изменения будут отменены."))
            ) {
                load()
            }
        })
        // Runs after all additions, so every child of the body gets left alignment.
        components.forEach { (it as? JComponent)?.alignmentX = Component.LEFT_ALIGNMENT }
    }
    // The hooks are installed before open, which then triggers the first load.
    editor.dirty = { changed() }
    editor.onSave = { save() }
    editor.open { load() }
}

fun showCommunityReactions(parent: Component, controller: DesktopController, conversation: PalConversation, onSaved: () -> Unit = {}) {
    // Reaction settings require the edit_profile admin right.
    if ("edit_profile" !in conversation.adminPermissions) return
    val editor = CommunityEditor(parent, controller, "Реакции")
    var original: PalReactionPolicy? = null
    val modes = listOf("all", "some", "none")
    val mode = JComboBox(arrayOf("Все реакции", "Некоторые реакции", "Отключить реакции")).localizeChoices()
    val choices = ScrollableColumn()
    val checks = linkedMapOf<String, JCheckBox>()
    // Selecting "some" with nothing checked is sent as "none", and the allowed set is sent only
    // for "some". The version comes from the loaded policy, or 0 before a load.
    fun draft(): PalReactionPolicy {
        val allowed = checks.filterValues { it.isSelected }.keys
        val value = modes[mode.selectedIndex]
        val resolved = if (value == "some" && allowed.isEmpty()) "none" else value
        return PalReactionPolicy(resolved, if (value == "some") allowed else emptySet(), original?.version ?: 0L)
    }
    // Emoji checkboxes are editable only while "some" is selected; called after load and on every
    // mode change.
    fun update() { checks.values.forEach { it.isEnabled = modes[mode.selectedIndex] == "some" }; editor.shell.revalidate() }
    fun load() {
        editor.save.isEnabled = false
        editor.working(true)
        editor.status.text = "Загружаем…"
        controller.communityRequest({ value, error ->
            if (editor.current()) {
                editor.working(false)
                if (value == null) {
                    editor.status.text = error ?: "Не удалось загрузить"
                } else {
                    original = parseReactionPolicy(value)
                    // A reply without a usable policy leaves saving disabled and shows a message.
                    if (original == null) {
                        editor.status.text = "Настройки реакций недоступны"
                    } else {
                        // An unknown mode falls back to index 0, "all".
                        mode.selectedIndex = modes.indexOf(original!!.mode).coerceAtLeast(0)
                        checks.clear(); choices.removeAll()
                        val values = value.optJSONArray("choices") ?: JSONArray()
                        // The union shows every offered emoji plus any currently allowed emoji the
                        // server no longer offers, so saving does not drop them silently.
                        val all = (0 until values.length()).map { values.getString(it) }.toSet() + original!!.allowed
                        all.forEach { emoji ->
                            checks[emoji] = JCheckBox(emoji, emoji in original!!.allowed).also { choices.add(it) }
                        }
                        update()
                        editor.status.text = ""
                        editor.save.isEnabled = true
                        editor.shell.revalidate(); editor.shell.repaint()
                    }
                }
            }
        }) { api, token -> api.reactionSettings(token, conversation.id) }
    }
    editor.body.apply {
        add(mode); add(vGap(10)); add(choices)
        add(outlinedButton("Загрузить заново") {
            if (!editor.busy && (!editor.dirty() ||
                    confirmAction(editor.shell.dialog, "Загрузить настройки?", "Несохранённые изменения будут отменены."))
            ) load()
        })
    }
    mode.addActionListener { update() }
    // Before a successful load nothing counts as changed, so reload never asks for confirmation.
    editor.dirty = { original?.let { draft() != it } ?: false }
    editor.onSave = {
        if (editor.current() && !editor.busy && original != null) {
            val policy = draft(); editor.working(true)
            controller.communityRequest({ value, error ->
                if (editor.current()) {
                    if (value == null) editor.failure(error)
                    else { controller.updateCommunitySnapshot(conversation.id) { it.copy(reactionPolicy = parseReactionPolicy(value)) }; editor.finish(onSaved) }
                }
            }) { api, token -> api.reactionSettings(token, conversation.id, policy) }
        }
    }
    editor.open { load() }
}
