/*
 * Searches community bots for the typed query, shows them as paged, clickable rows, and opens
 * either a bot's direct conversation or a details dialog. `update` receives each snapshot and
 * search text; a change in activity, account, query or search readiness triggers `restart`, which
 * clears state and arms a debounced one-shot timer that calls `load`. Every asynchronous callback
 * compares the `generation` captured at request time, so responses arriving after a restart or
 * `clear` are discarded. The `opening` flag stays set while a details, conversation or consent
 * request is in flight and blocks further open actions until it returns.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Timer
import drabenor.windows.model.PalBot
import drabenor.windows.model.PalBotsPage
import drabenor.windows.model.palSearchDebounceMillis
import drabenor.windows.model.parsePalSearchInput
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.DesktopSnapshot

class BotsPanel(
    private val controller: DesktopController,
    private val onOpened: () -> Unit,
    private val fetch: (String, Int, Boolean, (PalBotsPage?, String?) -> Unit) -> Unit = { q, offset, replace, callback ->
        controller.communityRequest(callback) { api, token -> api.botsPage(token, q, offset, replace) }
    },
) : JPanel(BorderLayout(0, 8)) {
    private val rows = ScrollableColumn().apply { isOpaque = false; border = BorderFactory.createEmptyBorder(4, 9, 12, 9) }
    private val status = label("", 12, PalColors.MUTED)
    private val retry = flatButton("Повторить") { load() }
    private val more = flatButton("Показать ещё") { load() }
    // The 180 ms delay is only a starting value: `restart` overwrites `initialDelay` with the
    // debounce for the parsed input before each run, so every keystroke postpones the single load.
    private val timer = Timer(180, { load() }).apply { isRepeats = false }
    private var snapshot: DesktopSnapshot? = null
    private var account: DesktopSessionFence? = null
    private var query = ""
    private var active = false
    private var ready = false
    private var loading = false
    private var opening = false
    // Bumped by `restart` and `clear`; callbacks capture the value at request time and compare it
    // to decide whether their result still applies.
    private var generation = 0L
    private var page = PalBotsPage()
    private var detailsDialog: SecondaryDialog? = null

    init {
        isOpaque = false
        add(scrollPane(rows), BorderLayout.CENTER)
        add(JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS); border = BorderFactory.createEmptyBorder(8, 16, 12, 16); add(status); add(retry); add(more) }, BorderLayout.SOUTH)
        retry.isVisible = false
        more.isVisible = false
    }

    // Results are dropped once the panel was restarted or the account changed.
    private fun current(expected: Long): Boolean {
        return active && generation == expected && account?.matches(controller.session) == true
    }

    fun update(value: DesktopSnapshot, text: String) {
        // Counts as changed when the stored fence no longer matches the new session, or when there
        // was no fence and a session has now appeared.
        val accountChanged = account?.matches(value.session) == false || (account == null && value.session != null)
        val changed = !active || accountChanged || query != text.trim() || ready != value.searchConnectionReady
        // If only the conversation list or the active conversation changed, rows are rebuilt from
        // the already loaded page without fetching again.
        val row = snapshot?.conversations != value.conversations || snapshot?.activeConversation?.id != value.activeConversation?.id
        account = value.session?.let(DesktopSessionFence::capture)
        query = text.trim(); snapshot = value; active = true; ready = value.searchConnectionReady
        // The fields are assigned first because `restart` and `refreshRows` read `query` and
        // `snapshot`.
        if (changed) restart() else if (row) refreshRows() else rows.repaint()
    }

    fun clear() {
        if (!active) return
        detailsDialog?.dispose()
        detailsDialog = null
        active = false
        // Bumping `generation` makes any in-flight fetch or details callback return without
        // touching the cleared panel.
        timer.stop(); generation += 1; loading = false; opening = false; page = PalBotsPage()
        rows.removeAll(); snapshot = null; account = null
    }

    private fun restart() {
        detailsDialog?.dispose()
        detailsDialog = null
        timer.stop(); generation += 1; loading = false; opening = false; page = PalBotsPage()
        rows.removeAll(); retry.isVisible = false; more.isVisible = false
        val input = parsePalSearchInput(query)
        status.text = when {
            query.isBlank() -> ""
            !input.ready -> "Введите не менее двух символов"
            else -> "Загружаем ботов…"
        }
        // A blank or too-short query leaves the timer stopped, so nothing is fetched until the
        // input parses as ready.
        if (input.ready) { timer.initialDelay = palSearchDebounceMillis(input).toInt(); timer.restart() }
        revalidate(); repaint()
    }

    private fun load() {
        // The `loading` guard keeps a second click on "show more" or a timer tick from starting a
        // parallel request for the same offset.
        if (!active || loading || !parsePalSearchInput(query).ready) return
        val expected = generation; loading = true; retry.isVisible = false; more.isVisible = false; status.text = "Загружаем ботов…"
        fetch(query, page.nextOffset, true) { result, error ->
            if (!active || expected != generation) return@fetch
            loading = false
            // The copy keeps the new page's paging fields but appends its items to those already
            // shown, keeping the first occurrence of each id: ids 1,2 plus 2,3 give 1,2,3.
            if (result != null) page = result.copy(items = (page.items + result.items).distinctBy { it.id })
            refreshRows()
            // A failed fetch shows the server error or a fallback; a successful one with no items
            // at all shows "not found", otherwise the status is cleared.
            status.text = if (result == null) error ?: "Не удалось загрузить ботов" else if (page.items.isEmpty()) "Боты не найдены" else ""
            more.isVisible = result != null && page.hasMore
            retry.isVisible = result == null
            revalidate(); repaint()
        }
    }

    private fun refreshRows() {
        rows.removeAll(); page.items.forEach { rows.add(botRow(it)) }; rows.revalidate(); rows.repaint()
    }

    private fun botRow(bot: PalBot): JPanel {
        val button = ConversationButton { open(bot) }
        button.name = "bot-${bot.id}"
        button.layout = BorderLayout(10, 0)
        button.maximumSize = Dimension(Int.MAX_VALUE, 70); button.preferredSize = Dimension(320, 70)
        button.add(JLabel(userAvatarIcon(controller, bot.user, 44, false)), BorderLayout.WEST)
        // The matching direct conversation with the bot's user drives the selection mark, the
        // extra popup actions, the preview text and the unread badge.
        val conversation = snapshot?.conversations?.firstOrNull { conversation ->
            conversation.kind == "direct" && conversation.otherUser?.id == bot.user.id
        }
        button.selectedConversation = conversation != null && snapshot?.activeConversation?.id == conversation.id
        button.popupActions = {
            listOf(PopupAction("О боте", Glyph.INFO) { about(bot) }) +
                (conversation?.let { conversationPopupActions(this, controller, it) } ?: emptyList())
        }
        val text = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(rawLabel(bot.user.displayName, 13, PalColors.INK, true))
            add(vGap(4))
            // Falls back from the last non-blank message to the description, then to the
            // subscription label when the description is blank.
            val preview = conversation?.lastMessage?.text?.takeIf(String::isNotBlank)
                ?: bot.description.ifBlank { bot.subscriptionLabel }
            add(label(preview, 12, PalColors.MUTED).apply { maximumSize = Dimension(190, 18) })
        }
        button.add(text, BorderLayout.CENTER)
        // The badge shows the larger of the two counters, so 3 unread and 5 addressed-unread show
        // "5".
        val unread = maxOf(conversation?.unread ?: 0, conversation?.addressedUnread ?: 0)
        if (unread > 0) button.add(label(unread.toString(), 11, PalColors.BLUE, true), BorderLayout.EAST)
        return button
    }

    private fun open(bot: PalBot) {
        if (!current(generation) || opening) return
        // Only a subscribed bot with no `ai` block opens its chat directly; every other bot first
        // shows its details so the user can subscribe or accept consent.
        if (bot.subscribed && bot.ai == null) openConversation(bot) else about(bot)
    }

    private fun about(bot: PalBot) {
        if (!current(generation) || opening) return
        val expected = generation; opening = true
        controller.communityRequest({ details, error ->
            if (!current(expected)) return@communityRequest
            opening = false
            if (details == null) status.text = error ?: "Не удалось загрузить сведения о боте" else showDetails(details, expected)
        }) { api, token -> api.botDetails(token, bot.id) }
    }

    private fun showDetails(bot: PalBot, expected: Long) {
        val shell = secondaryDialog(this, "О боте", 480, 510, false, true)
        // Only one details dialog exists at a time; `restart` and `clear` also dispose it.
        detailsDialog?.dispose()
        detailsDialog = shell
        // `lateinit` lets both action lambdas call `content` even though they are created inside
        // its own constructor call.
        lateinit var content: BotDetailsPanel
        content = BotDetailsPanel(bot, {
            if (!current(expected) || opening) return@BotDetailsPanel
            // For a bot the user is not subscribed to, the primary action only closes the dialog.
            if (!bot.subscribed) {
                shell.dispose()
            } else {
                content.setBusy(true)
                // A revision is sent only when the bot has an `ai` block whose consent is not yet
                // accepted; otherwise the request carries null.
                val consentRevision = bot.ai?.takeUnless { it.accepted }?.revision
                openConversation(bot, consentRevision) { error ->
                    content.setBusy(false)
                    content.showError(error)
                    if (error == null) shell.dispose()
                }
            }
        }) {
            if (!current(expected) || opening) return@BotDetailsPanel
            opening = true; content.setBusy(true)
            controller.communityRequest({ result, error ->
                if (!current(expected)) return@communityRequest
                opening = false; content.setBusy(false)
                // After a successful revoke the dialog closes and the details are fetched again,
                // so the reopened dialog reflects the new consent state.
                if (result == null) content.showError(error ?: "Не удалось отозвать согласие") else { shell.dispose(); about(bot) }
            }) { api, token -> api.revokeBotConsent(token, bot.id) }
        }
        shell.content.add(content, BorderLayout.CENTER)
        shell.open()
    }

    private fun openConversation(bot: PalBot, revision: String? = null, completed: (String?) -> Unit = {}) {
        // No `opening` check is made here; callers check it before calling.
        val expected = generation; opening = true
        controller.communityRequest({ conversation, error ->
            if (!current(expected)) return@communityRequest
            opening = false
            if (conversation == null) {
                val message = error ?: "Не удалось открыть бота"
                status.text = message
                completed(message)
            } else {
                // The completion runs before the conversation opens, so a details dialog is
                // disposed before the panel hands off to `onOpened` and the controller.
                completed(null)
                onOpened()
                controller.openConversation(conversation)
            }
        }) { api, token -> api.botConversation(token, bot.id, revision) }
    }
}
