/*
 * Shows owners and admins a non-modal dialog of a conversation's recent actions, paged through
 * CommunityPagedPanel. At each load, the panel's loader reads the selected category and the
 * captured actor filter. It passes them, with the search text and cursor, to conversationActions
 * via controller.communityRequest, and wraps the returned events and next cursor in a
 * CommunityPage. Clicking a row opens a detail dialog, where choosing the actor sets the filter
 * and reloads. Category changes, the refresh button and the filter button (which clears the
 * filter) also reload, and the first load runs once the dialog is shown.
 */
package drabenor.windows.swing

import java.awt.Component
import javax.swing.JComboBox

import drabenor.windows.data.conversationActions
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.CommunityPage
import drabenor.windows.model.PalActionPerson
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationAction
import drabenor.windows.model.PalConversationActionPage
import drabenor.windows.model.palActionCategories
import drabenor.windows.state.DesktopController

fun showCommunityActions(parent: Component, controller: DesktopController, conversation: PalConversation) {
    // Any other role returns without opening a dialog.
    if (conversation.role !in setOf("owner", "admin")) return

    val shell = secondaryDialog(parent, "Недавние действия", 720, 740, modal = false)
    // The combo shows only the second part of each pair, so its selected index lines up with
    // palActionCategories and maps back to the first part when loading.
    val categories = palActionCategories.map { it.second }
    val category = JComboBox(categories.toTypedArray()).localizeChoices()
    // Captured by the loader closure, so a change takes effect on the next reload.
    var actor: PalActionPerson? = null
    val actorFilter = outlinedButton("Все администраторы") { }
    // lateinit because the row click handlers refer to the panel before the constructor returns.
    lateinit var panel: CommunityPagedPanel<PalConversationAction>
    panel = CommunityPagedPanel(
        key = PalConversationAction::id,
        loader = { search, cursor, guard, complete ->
            val selectedCategory = palActionCategories[category.selectedIndex].first
            val actorId = actor?.id
            controller.communityRequest({ page: PalConversationActionPage?, error: String? ->
                complete(page?.let { CommunityPage(it.events, it.nextCursor) }, error)
            }) { api, token ->
                api.conversationActions(token, conversation.id, selectedCategory, actorId, search, cursor)
            }
        },
        row = { event ->
            communityActionRow(event.title, "${event.actor?.displayName ?: "Удалённый аккаунт"} · ${formatServerTime(event.createdAt)}") {
                val detail = secondaryDialog(shell.dialog, event.title, 610, 640)
                event.actor?.let { person ->
                    detail.body.add(outlinedButton(person.displayName) {
                        // Picking the actor sets the filter, shows their name on the filter
                        // button, closes the detail dialog and reloads the list.
                        actor = person
                        actorFilter.text = person.displayName
                        detail.dispose()
                        panel.reload()
                    })
                }
                event.target?.let { detail.body.add(rawLabel(it.displayName, 14, PalColors.MUTED)) }
                detail.body.add(label(formatServerTime(event.createdAt), 12, PalColors.MUTED))
                detail.body.add(vGap(12))
                event.details.forEach { value ->
                    detail.body.add(ContentBodyText(value.label, 14, PalColors.BLUE))
                    detail.body.add(vGap(4))
                    // A blank before or after value is left out.
                    if (value.before.isNotBlank()) detail.body.add(uiBodyText("До: ${value.before}", 13, PalColors.MUTED))
                    if (value.after.isNotBlank()) detail.body.add(uiBodyText("После: ${value.after}", 13, PalColors.INK))
                    detail.body.add(vGap(12))
                }
                bindCommunityDialog(detail, controller)
                detail.open()
            }
        }
    )
    panel.toolbar.add(category)
    panel.toolbar.add(actorFilter)
    panel.toolbar.add(outlinedButton("Обновить") { panel.reload() })
    category.addActionListener { panel.reload() }
    // The filter button clears the actor filter and reloads.
    actorFilter.addActionListener {
        actor = null
        actorFilter.text = "Все администраторы"
        panel.reload()
    }
    shell.content.add(panel)
    bindCommunityDialog(shell, controller, panel)
    shell.openAfterShown { panel.reload() }
}
