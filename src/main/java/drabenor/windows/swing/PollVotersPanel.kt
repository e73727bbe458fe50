/*
 * Shows a poll's voters one answer option at a time, with one tab per option labelled with its
 * text and count. Picking a tab resets paging, bumps a generation counter and loads again. load()
 * asks loadPage for a page at the current offset, and its callback merges the users by id, redraws
 * every row and refreshes the tab totals. The generation, the selected id and the disposed flag
 * together make the callback ignore responses that belong to a closed panel or to an option the
 * user has left.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalPollOption
import drabenor.windows.model.PalPollVotersPage
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

internal class PollVotersPanel(
    private val controller: DesktopController,
    message: PalMessage,
    private val loadPage: (String, Int, (PalPollVotersPage?, String?) -> Unit) -> Unit = { optionId, offset, callback ->
        controller.pollVoters(message, optionId, offset, callback)
    },
) : JPanel(BorderLayout(0, 12)), AutoCloseable {
    private val poll = requireNotNull(message.poll)
    private val options = poll.options.sortedBy(PalPollOption::position)
    // The first tab shown is the option with the most votes, and maxByOrNull picks the earliest of
    // tied options in position order. It is null when the poll has no options, which load then
    // reports.
    private var selected: String? = options.maxByOrNull { it.voteCount }?.id
    // This map is mutable because each loaded page's total replaces the option's initial vote
    // count in its tab title.
    private val totals = options.associate { it.id to it.voteCount }.toMutableMap()
    private val navigation = TopSectionNavigation(::select)
    // Users are keyed by id, so someone returned on two pages is stored once and keeps their
    // first-seen order.
    private val users = LinkedHashMap<String, PalUser>()
    private val rows = ScrollableColumn()
    private val scroll = scrollPane(rows)
    private val status = label("Загружаю участников…", 12, PalColors.MUTED).apply {
        name = "pollVotersStatus"
    }
    private val more = outlinedButton("Показать ещё") { load() }.apply {
        name = "pollVotersMore"
        isVisible = false
    }
    private var offset = 0
    private var loading = false
    private var disposed = false
    private var generation = 0

    init {
        name = "pollVotersPanel"
        isOpaque = false
        border = BorderFactory.createEmptyBorder(18, 20, 18, 20)
        val top = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }
        top.add(
            rawLabel(poll.question, 15, PalColors.INK, bold = true).apply {
                toolTipText = poll.question
                minimumSize = Dimension(0, preferredSize.height)
                maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
            },
        )
        top.add(vGap(8))
        top.add(
            label("Список разбит по вариантам ответа", 11, PalColors.MUTED),
        )
        top.add(vGap(8))
        top.add(navigation)
        add(top, BorderLayout.NORTH)
        add(scroll, BorderLayout.CENTER)
        add(
            JPanel(BorderLayout(0, 8)).apply {
                isOpaque = false
                add(status, BorderLayout.NORTH)
                add(more, BorderLayout.SOUTH)
            },
            BorderLayout.SOUTH,
        )
        renderOptions()
    }

    private fun renderOptions() {
        navigation.render(
            options.map { option ->
                SectionTab(
                    key = option.id,
                    title = "${option.text} · ${totals[option.id] ?: 0}",
                )
            },
            selected.orEmpty(),
        )
    }

    private fun select(optionId: String) {
        if (disposed || selected == optionId) return
        if (options.none { it.id == optionId }) return
        // Bumping the generation makes any request still in flight for the previous option stale.
        // loading is cleared so that the stale request does not block the new load.
        generation += 1
        selected = optionId
        loading = false
        offset = 0
        users.clear()
        rows.removeAll()
        rows.revalidate()
        rows.repaint()
        scroll.verticalScrollBar.value = 0
        renderOptions()
        load()
    }

    fun load() {
        // The loading guard stops overlapping requests, for example from clicking "Показать ещё"
        // twice.
        if (disposed || loading) return
        if (!poll.publicVoters) {
            status.text = "В закрытом голосовании список участников скрыт"
            return
        }
        val optionId = selected ?: run {
            status.text = "В опросе нет вариантов ответа"
            return
        }
        val requestGeneration = generation
        loading = true
        more.isEnabled = false
        status.foreground = PalColors.MUTED
        status.text = "Загружаю участников…"
        loadPage(optionId, offset) { page, error ->
            // Ignore responses that arrive after closing or switching to another option.
            if (disposed || requestGeneration != generation || selected != optionId) return@loadPage
            loading = false
            if (page != null && page.optionId == optionId) {
                page.users.forEach { users[it.id] = it }
                val advanced = page.nextOffset > offset
                // The button stays only if the server reports more, the page was non-empty and the
                // offset moved. For example, at offset 20 a reply with nextOffset 20 and hasMore
                // true hides the button, so the same page is not requested forever.
                val hasMore = page.hasMore && page.users.isNotEmpty() && advanced
                offset = page.nextOffset
                totals[optionId] = page.total
                renderOptions()
                // All rows are rebuilt from the merged map on every page instead of being
                // appended, so duplicates never appear.
                rows.removeAll()
                users.values.forEach { user ->
                    rows.add(userListRow(user, controller).apply { name = "pollVoter-${user.id}" })
                }
                status.text = when {
                    users.isEmpty() -> "За этот вариант пока никто не проголосовал"
                    else -> "Участников: ${page.total}"
                }
                more.text = "Показать ещё"
                more.isVisible = hasMore
                more.isEnabled = hasMore
                rows.revalidate()
                rows.repaint()
            } else {
                status.foreground = PalColors.DANGER
                status.text = error ?: "Не удалось загрузить участников"
                more.text = "Повторить"
                more.isVisible = true
                more.isEnabled = true
            }
            revalidate()
            repaint()
        }
    }

    override fun close() {
        disposed = true
        // Bumping the generation makes any pending callback return early once the panel is closed.
        generation += 1
        users.clear()
        rows.removeAll()
    }
}
