/*
 * Switches a group conversation between the plain conversation view and a topics list, driven by
 * repeated render calls with desktop snapshots. Render drops all topic state when the session
 * token or conversation id changes. It creates the topics panel lazily, then picks the view for
 * the center slot and rebuilds the general-topic header. The topics panel callbacks and the header
 * buttons do not change the view directly; they update fields and call render again with the
 * stored snapshot.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalConversationTopicPage
import drabenor.windows.model.canPostInGeneralTopic
import drabenor.windows.model.showOrdinaryConversation
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

class TopicConversationPane(
    private val controller: DesktopController
) : JPanel(BorderLayout()) {
    private val ordinary = ConversationDetailPane(controller)
    private val generalHeader = JPanel(FlowLayout(FlowLayout.LEFT, 8, 4)).apply { isOpaque = false }
    /**
     * Created lazily by render; closed and cleared when the scope changes or the pane leaves the
     * component hierarchy.
     */
    private var topics: ConversationTopicsPanel? = null
    // Session token and conversation id the topic state belongs to.
    private var scope: Pair<String?, String?>? = null
    /**
     * Holds the topicsEnabled flag seen at the last check; a change within the same scope clears
     * the loaded page and reloads the topics.
     */
    private var observedMode: Boolean? = null
    /**
     * Once set, its enabled value takes precedence over the snapshot's topicsEnabled flag when the
     * mode is chosen.
     */
    private var loaded: PalConversationTopicPage? = null
    /**
     * True while the general topic is shown in the ordinary pane instead of the topics list.
     */
    private var generalOpen = false
    private var snapshot: DesktopSnapshot? = null
    /**
     * Remembers the last focus request handled, so a snapshot that repeats the same request id
     * does not reopen the general topic.
     */
    private var lastFocus = 0L

    fun isOrdinaryConversationShowing(id: String): Boolean =
        ordinary.isShowing && snapshot?.activeConversation?.id == id

    fun render(value: DesktopSnapshot) {
        snapshot = value
        val group = value.activeConversation
        val nextScope = value.session?.token to group?.id
        if (scope != nextScope) {
            topics?.close()
            topics = null
            loaded = null
            generalOpen = false
            observedMode = group?.topicsEnabled
            scope = nextScope
            lastFocus = 0L
        } else if (observedMode != group?.topicsEnabled) {
            observedMode = group?.topicsEnabled
            loaded = null
            generalOpen = false
            topics?.reload()
        }
        // A focus request for this group itself, with no thread post, opens the general topic.
        value.messageFocusRequest?.takeIf {
            group?.kind == "group" && group.role != "guest" && it.id != lastFocus &&
                it.conversationId == group.id && it.threadPostId == null
        }?.let {
            lastFocus = it.id
            generalOpen = true
        }
        // A null mode means the topic setting is not yet known; the checks below test mode !=
        // false, so null counts as topics on.
        val mode = loaded?.enabled ?: group?.topicsEnabled
        if (!controller.demoMode && group?.kind == "group" && group.role != "guest" &&
            mode != false && topics == null
        ) {
            // Each callback checks the captured scope, so a panel from an earlier session or
            // conversation cannot change the current state.
            val stamp = nextScope
            val panel = ConversationTopicsPanel(
                controller,
                group,
                current = { scope == stamp && controller.session?.token == stamp.first },
                onLoaded = { page ->
                    if (scope == stamp) {
                        val changed = loaded?.enabled != page.enabled
                        loaded = page
                        // Render again only if the mode flipped or the general topic is open,
                        // because only then does the new page change what is shown.
                        if (changed || generalOpen) snapshot?.let(::render)
                    }
                },
                onGeneral = {
                    generalOpen = true
                    snapshot?.let(::render)
                }
            )
            topics = panel
            // The load is deferred to a later event, and it is skipped if the scope has changed in
            // the meantime.
            SwingUtilities.invokeLater { if (scope == stamp) panel.reload() }
        }
        val ordinaryMode = controller.demoMode || group == null ||
            showOrdinaryConversation(group.kind, group.role, false, generalOpen, mode)
        if (ordinaryMode) {
            val general = loaded?.general?.takeIf { mode == true && generalOpen }
            ordinary.render(
                if (
                    group?.kind == "group" && group.role != "guest" && generalOpen &&
                    mode != false
                ) {
                    value.copy(
                        activeConversation = group.copy(
                            canPost = loaded != null && canPostInGeneralTopic(
                                group.canPost,
                                general
                            )
                        )
                    )
                } else {
                    value
                }
            )
            show(ordinary)
            // The header is cleared and rebuilt on every render, so its buttons always close over
            // the current general topic.
            generalHeader.removeAll()
            if (group != null && generalOpen && mode != false) {
                generalHeader.add(outlinedButton("К темам") {
                    generalOpen = false
                    topics?.reload()
                    snapshot?.let(::render)
                })
                generalHeader.add(boundLabel(14, PalColors.INK, true) {
                    general?.title ?: "Общая".uiText()
                })
                if (general?.canManage == true) {
                    generalHeader.add(outlinedButton("Настройки темы") {
                        showGeneralTopicEditor(this, controller, group, general) {
                            loaded = loaded?.copy(general = it)
                            snapshot?.let(::render)
                        }
                    })
                }
                add(generalHeader, BorderLayout.NORTH)
            } else {
                remove(generalHeader)
            }
        } else {
            if (group != null) {
                // Interaction with the ordinary pane is suspended while the topics list replaces
                // it.
                ordinary.suspendInteraction()
                remove(generalHeader)
                topics?.updateConversation(group)
                topics?.let(::show)
            }
        }
        revalidate()
        repaint()
    }

    private fun show(component: JComponent) {
        val current = (layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER)
        // The center component is only swapped when it is a different one, so calling this again
        // with the component already shown leaves the layout untouched.
        if (current !== component) {
            current?.let(::remove)
            add(component, BorderLayout.CENTER)
        }
    }

    override fun removeNotify() {
        topics?.close()
        topics = null
        ordinary.suspendInteraction()
        super.removeNotify()
    }
}
