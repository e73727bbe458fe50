/*
 * Shows the signed-in account's squads, pending squad invitations, the selected squad's header,
 * its members and a grid of its materials, and lets the user act on them through dialogs and
 * menus. `refresh` chains paged GET requests: squads, then invitations, then rating, then members,
 * then materials. It calls `render` only after the last reply arrives. Every reply is checked
 * against the captured session fence and the `revision` counter, so replies for a closed panel,
 * another account or an older refresh are dropped. The `busy` flag lets only one mutation run at a
 * time, and the `loading` flag lets only one refresh chain run at a time. The top-level helpers
 * format milli-point scores and policy text, and build a reaction button that PUTs the chosen
 * reaction.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.Timer
import java.awt.Image
import java.math.BigDecimal
import java.math.RoundingMode
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import org.json.JSONObject
import drabenor.windows.data.parseBlog
import drabenor.windows.data.parseUser
import drabenor.windows.localization.markRawText
import drabenor.windows.localization.uiText
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * `api` takes a path, an HTTP method and an optional body, and calls back with either the reply
 * object or an error string; by default it goes to `controller.arkObject`, and every request and
 * mutation in the panel passes through it.
 */
class SquadWorkspacePanel(
    private val controller: DesktopController,
    private val showCreateAction: Boolean = true,
    private val api: (String, String, JSONObject?, (JSONObject?, String?) -> Unit) -> Unit = { path, method, body, done ->
        controller.arkObject(path, method, body, done)
    },
) : JPanel(), AutoCloseable, MediaRefreshable {
    // Fence taken from the session that exists when the panel is built; if there is no session
    // then, this stays null and `current()` is false, so nothing loads or renders.
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private val header = JPanel().apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val grid = JPanel().apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT }
    private val status = uiBodyText("", 13, PalColors.MUTED)
    private var teams = listOf<JSONObject>()
    private var invites = listOf<JSONObject>()
    private var people = listOf<JSONObject>()
    private var materials = listOf<JSONObject>()
    // Id of the squad being shown; an empty string means no squad is selected.
    private var selected = ""
    // Balance in milli-points from the rating endpoint; the "Передать рейтинг" menu item appears
    // only when it is non-zero.
    private var wallet = 0L
    // `busy` covers one POST mutation at a time; `loading` covers one refresh chain; the timer
    // skips refresh while either is set.
    private var busy = false
    private var loading = false
    private var closed = false
    // Bumped by each `refresh` and by `close`; callbacks compare their captured value with it, so
    // an older chain's replies are ignored.
    private var revision = 0L
    private var columns = 2
    // Digest of the data last drawn, compared in `render` to skip rebuilding when nothing changed.
    private var lastRender = ""
    // Tiles register themselves here during `render`, so `refreshMedia` can reach every visible
    // thumbnail.
    private val thumbnails = mutableListOf<MediaRefreshable>()
    // Periodic reload, skipped while any dialog is open
    private val timer = Timer(8000) {
        // Fires every 8 seconds; it refreshes only when the panel is on screen, idle, and no
        // visible `JDialog` exists in the application.
        if (isShowing && !busy && !loading && Window.getWindows().none { it is JDialog && it.isVisible }) refresh()
    }

    init {
        name = "squadWorkspace"
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(header); add(vGap(10)); add(status); add(vGap(10)); add(grid)
        addComponentListener(object : ComponentAdapter() { override fun componentResized(e: ComponentEvent) {
            // Column count follows width: for example 1100 px gives 3, 800 px gives 2 and 500 px
            // gives 1; `render(true)` is forced because the digest does not include the column
            // count.
            val next = when { width >= 1050 -> 3; width >= 640 -> 2; else -> 1 }
            if (next != columns) { columns = next; render(true) }
        } })
        refresh()
    }
    // True only while the panel is open and the controller's session still matches the one
    // captured at construction.
    fun current() = !closed && account?.matches(controller.session)==true
    override fun addNotify() { super.addNotify(); timer.start() }
    // Removing the panel from its parent closes it for good; if it is added again, the timer
    // restarts but `refresh` returns early.
    override fun removeNotify() { close(); super.removeNotify() }
    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
    // Incrementing `revision` here makes any replies still in flight be discarded.
    override fun close() { closed = true; revision++; timer.stop(); thumbnails.clear() }
    override fun refreshMedia() { thumbnails.forEach { it.refreshMedia() } }

    // On a failed reply the chain stops, `loading` is cleared and the error text is shown; a reply
    // for a stale revision changes nothing.
    private fun request(path: String, rev: Long, done: (JSONObject) -> Unit) = api(path, "GET", null) { v, e ->
        if (!current() || rev != revision) return@api
        if (v == null) { loading = false; status.text = e ?: "Не удалось загрузить сквад" } else done(v)
    }
    // Follows offset/limit paging, 100 items per page, accumulating into `loaded` until a page is
    // empty or `hasMore` is false. For example, 230 items take offsets 0, 100 and 200.
    private fun pages(path: String, field: String, rev: Long, done: (List<JSONObject>, JSONObject) -> Unit, loaded: List<JSONObject> = emptyList()) {
        // Uses "&" if the path already has a query, as with the materials path `?squad_id=`, and
        // "?" otherwise.
        val url = path + if (path.contains('?')) "&" else "?"
        request(url + "offset=${loaded.size}&limit=100", rev) { v ->
            val page = v.optJSONArray(field)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
            val all = loaded + page
            if (page.isNotEmpty() && v.optBoolean("hasMore")) pages(path, field, rev, done, all)
            else done(all.distinctBy { it.optString("id", it.optJSONObject("user")?.optString("id").orEmpty()) }, v)
        }
    }

    // Each step runs inside the previous step's callback with the same `rev`, so the panel renders
    // only once every list for that revision has arrived.
    fun refresh() {
        if (!current() || busy || loading) return
        loading = true
        val rev = ++revision
        pages("/api/v1/squads/mine", "items", rev, { all, _ ->
            teams = all.filter { it.optBoolean("isSquad") && it.optBoolean("member") }
            // Keeps the current selection if that squad still exists; otherwise it selects the
            // first squad, or nothing if the list is empty.
            if (teams.none { it.optString("id")==selected }) selected = teams.firstOrNull()?.optString("id").orEmpty()
            pages("/api/v1/squads/invitations", "items", rev, { v, _ ->
                invites = v
                request("/api/v1/squads/rating", rev) { r ->
                    wallet = r.optLong("walletMilliPoints")
                    // With no squad selected, members and materials are cleared and the chain ends
                    // without asking for them.
                    if (selected.isBlank()) { people = emptyList(); materials = emptyList(); loaded() }
                    else pages("/api/v1/squads/$selected/members", "items", rev, { members, _ ->
                        people = members
                        pages("/api/v1/blogs/me?squad_id=$selected", "materials", rev, { values, _ ->
                            materials = values.sortedWith(
                                compareByDescending<JSONObject> { it.optLong("scoreHalfPoints") }.thenByDescending { it.optString("createdAt") }
                                    .thenByDescending { it.optString("id") }
                            )
                            loaded()
                        })
                    })
                }
            })
        })
    }
    private fun loaded() { loading = false; status.text = ""; render() }
    // One POST at a time; on success it runs `done` first, so `done` can change `selected` before
    // the refresh that follows.
    private fun mutate(path: String, body: JSONObject, done: (JSONObject) -> Unit = {}) {
        if (!current() || busy) return
        busy = true
        api(path, "POST", body) { v, e -> if (!current()) return@api; busy = false; if (v == null) status.text = e ?: "Не удалось выполнить действие" else { done(v); refresh() } }
    }

    private fun render(force: Boolean = false) {
        if (!current()) return
        // Skip rebuilding the UI when nothing has changed
        val digest = "$selected|${teams.map { it.toString() }}|${invites.map { it.toString() }}|${people.map { it.toString() }}|${materials.map { it.toString() }}|$wallet"
        if (!force && digest == lastRender) return
        lastRender = digest
        // Thumbnails are cleared with the old components; the new tiles add themselves again
        // below.
        header.removeAll(); grid.removeAll(); thumbnails.clear()
        val row = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply { isOpaque=false; alignmentX=LEFT_ALIGNMENT }
        // Clearing `loading` lets a squad switch start a new chain at once; the new revision
        // causes replies from the earlier chain to be dropped.
        teams.forEach { team -> row.add(outlinedButton(team.optString("title"), false) { selected = team.optString("id"); loading = false; refresh() }.apply { isSelected = selected == team.optString("id") }) }
        if (showCreateAction) row.add(sectionAction("Создать сквад") { showBlogProfileEditor(this, controller, null) { refresh() } })
        header.add(horizontalRail(row, 56))
        // One card per pending invitation, showing its title, inviter, description and rating
        // policy, with accept and decline buttons.
        invites.forEach { invite -> header.add(vGap(8)); header.add(JPanel(BorderLayout(0, 7)).apply { background = Color.WHITE; border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
            add(boundBodyText(13, PalColors.INK) { "${invite.optString("title")}\n${invite.optString("inviterName")}: ${uiText("Мути со мной сквад")}\n${invite.optString("description")}\n${uiText(squadPolicyText(invite.optString("ratingPolicy")))}" }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { background = Color.WHITE
                // The new squad id is set before the follow-up refresh, so that refresh keeps it
                // selected; Сквад's list (Мой сквад) is read again to list the squad joined.
                add(primaryButton("Принять") { mutate("/api/v1/squads/invitations/${invite.optString("id")}/answer", JSONObject().put("accept", true)) { selected = it.optString("squadId"); controller.loadBlogs() } })
                add(outlinedButton("Отказаться") { mutate("/api/v1/squads/invitations/${invite.optString("id")}/answer", JSONObject().put("accept", false)) })
            }, BorderLayout.SOUTH)
        }) }
        // Null when no squad is selected, in which case only the squad row and invitations are
        // drawn.
        val team = teams.firstOrNull { it.optString("id")==selected }
        if (team != null) {
            val blog = parseBlog(team)
            header.add(vGap(14))
            header.add(JPanel(BorderLayout(12, 0)).apply { isOpaque=false
                add(JLabel(blogAvatarIcon(controller, blog, 64)), BorderLayout.WEST)
                add(JPanel().apply { isOpaque=false; layout=BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(blog.title, 22, PalColors.INK, true)); add(ContentBodyText(blog.description, 13, PalColors.MUTED))
                    add(label("Рейтинг команды · ${squadPoints(team.optLong("scoreMilliPoints"))}", 17, PalColors.BLUE, true))
                    // The share is the team score divided by the member count; for example 10000
                    // milli-points and 3 members gives "3,333".
                    add(label("Моя доля · ${squadPoints(team.optLong("scoreMilliPoints"), team.optInt("memberCount"))}", 12, PalColors.MUTED))
                }, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply { isOpaque=false
                    add(flatButton("Добавить палс") { showBlogMaterialEditor(this@SquadWorkspacePanel, controller, null, selected) { refresh() } })
                    // The popup is right-aligned under the "⋮" button; the profile item appears
                    // only for squads marked `mine`.
                    add(outlinedButton("⋮") { JPopupMenu().apply { background = Color.WHITE
                        fun item(title: String, action: () -> Unit) = JMenuItem(title).apply { background = Color.WHITE; font = palFont(13); addActionListener { action() } }.also { add(it) }
                        item("Общий палс") { showSquadLiveLauncher(this@SquadWorkspacePanel, controller, team) }
                        item("Пригласить") { invite() }
                        item("Участники") { showMembers() }
                        if (team.optBoolean("mine")) item("Профиль") { showBlogProfileEditor(this@SquadWorkspacePanel, controller, team) { refresh(); controller.loadBlogs() } }
                        if (wallet != 0L) item("Передать рейтинг") { ratingAction(team, false) }
                        item("Выйти из сквада") { ratingAction(team, true) }
                    }.let { popup -> popup.show(this@apply, width - popup.preferredSize.width, height) } }.apply { preferredSize = Dimension(40, 40); toolTipText = "Меню сквада" })
                }, BorderLayout.EAST)
            })
            header.add(vGap(10))
            header.add(horizontalRail(JPanel(FlowLayout(FlowLayout.LEFT, 10, 4)).apply { isOpaque=false
                // Each member row must contain a "user" object, because `getJSONObject` throws if
                // it is missing.
                people.forEach { member -> val user = parseUser(member.getJSONObject("user"))
                    add(JLabel(user.displayName, userAvatarIcon(controller, user, 38), SwingConstants.LEFT).apply { markRawText(this); font = palFont(12); toolTipText="@${user.handle}" }) }
            }, 64))
            header.add(label(squadPolicyText(team.optString("ratingPolicy")), 12, PalColors.MUTED))
            // Below 3 members this note is shown and every publish button in the grid is disabled.
            if (team.optInt("memberCount") < 3) header.add(label("Для публикации нужны 3 участника · пока можно сохранить черновик", 12, PalColors.MUTED))
            grid.layout = BoxLayout(grid, BoxLayout.Y_AXIS)
            // Materials are laid out in rows of `columns`; for example 5 materials in 2 columns
            // give rows of 2, 2 and 1.
            materials.chunked(columns).forEach { chunk -> grid.add(JPanel(GridLayout(1, columns, 10, 0)).apply { isOpaque=false; maximumSize=Dimension(Int.MAX_VALUE, 390); preferredSize=Dimension(640,390)
                // The user can manage a material if they own the squad or wrote that material.
                chunk.forEach { material -> val published = material.optString("status") == "published"; val manage = team.optBoolean("mine") || material.optString("authorId") == controller.session?.user?.id
                    add(JPanel(BorderLayout()).apply { isOpaque=false
                        // Clicking a published material opens the reader; clicking any other
                        // status opens the editor for the selected squad.
                        add(blogMaterialTile(controller, material, { if (published) showPublicBlogMaterialReader(this@SquadWorkspacePanel, controller, blog, material) { refresh() } else showBlogMaterialEditor(this@SquadWorkspacePanel, controller, material, selected) { refresh() } }, if (manage) materialMenu(material) else null) { thumbnails += it }, BorderLayout.CENTER)
                        if (!published) add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { isOpaque=false
                            add(label(when(material.optString("status")){"review"->"На проверке";"scheduled"->"Запланировано";"archived"->"В архиве";else->"Черновик"},12,PalColors.MUTED))
                            if (manage && material.optString("status") != "archived") add(outlinedButton("Опубликовать") { mutate("/api/v1/blogs/me/materials/${material.optString("id")}/publish", JSONObject()) }.apply { isEnabled = team.optInt("memberCount") >= 3 })
                        }, BorderLayout.SOUTH)
                    })
                }
                // Empty filler panels keep the last row's cells the same width as full rows.
                repeat(columns - chunk.size) { add(JPanel().apply { isOpaque=false }) }
            }); grid.add(vGap(10)) }
        }
        header.components.filterIsInstance<JComponent>().forEach { it.alignmentX = LEFT_ALIGNMENT }
        // The maximum heights are capped at the preferred heights so the vertical BoxLayout does
        // not stretch the header or grid to fill spare space.
        header.maximumSize = Dimension(Int.MAX_VALUE, header.preferredSize.height); grid.maximumSize = Dimension(Int.MAX_VALUE, grid.preferredSize.height); revalidate(); repaint()
    }
    // Wraps a row in a scroll pane that scrolls only horizontally and has a fixed height.
    private fun horizontalRail(row: JPanel, height: Int): JScrollPane = JScrollPane(row, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED).apply {
        border = BorderFactory.createEmptyBorder(); isOpaque = false; viewport.isOpaque = false; alignmentX=LEFT_ALIGNMENT; maximumSize=Dimension(Int.MAX_VALUE, height); preferredSize=Dimension(400, height); horizontalScrollBar.unitIncrement=30
    }

    // The material id and the squad id are captured when the menu is built, so edits target that
    // squad even if the selection changes afterwards.
    private fun materialMenu(material: JSONObject) = JPopupMenu().apply { background = Color.WHITE; val id=material.optString("id"); val squadId=selected
        fun item(title: String, action:()->Unit)= JMenuItem(title).apply { background=Color.WHITE; font=palFont(13); addActionListener { if (current()) action() } }.also { add(it) }
        item("Изменить") { showBlogMaterialEditor(this@SquadWorkspacePanel, controller, material, squadId) { refresh() } }
        // Shown only for polls whose results are not yet marked as closed.
        if (material.optString("materialType") == "poll" && material.optJSONObject("pollResults")?.optBoolean("closed") != true) item("Завершить опрос") { mutate("/api/v1/blogs/me/materials/$id/poll/close", JSONObject()) }
        if (material.optString("status") != "archived") item("В архив") { mutate("/api/v1/blogs/me/materials/$id/archive", JSONObject()) }
    }
    // Lists the members already loaded and marks the creator; the dialog closes when the account
    // changes.
    private fun showMembers() { val d=secondaryDialog(this, "Участники сквада", 460, 540); d.content.background=Color.WHITE
        d.content.add(JPanel().apply { background=Color.WHITE; layout=BoxLayout(this, BoxLayout.Y_AXIS)
            people.forEach { val u = parseUser(it.getJSONObject("user")); add(boundLabel(13) { "${u.displayName} · @${u.handle}${if (it.optBoolean("owner")) " · ${uiText("Создатель")}" else ""}"}.apply { icon=userAvatarIcon(controller,u,42); horizontalAlignment=SwingConstants.LEFT; border=BorderFactory.createEmptyBorder(6,4,6,4) }) }
        }.let(::scrollPane))
        closeMessageDialogOnAccountChange(d.dialog, controller); d.open() }
    // People already in the squad and the current user are excluded from the picker.
    private fun invite() { val team=selected; if (team.isBlank()) return; val d=secondaryDialog(this, "Мути со мной сквад", 520, 670, false); d.content.background=Color.WHITE; val excluded=(people.mapNotNull{it.optJSONObject("user")?.optString("id")}+setOfNotNull(controller.session?.user?.id)).toSet()
        // Each invite is refused if the selected squad has changed since the dialog opened;
        // closing the dialog triggers a refresh.
        val picker=CallParticipantPickerPanel(controller, excluded, {}, { it(null,null) }, { user,_,done -> if(!current()||selected!=team) done(false,"Сквад изменился") else api("/api/v1/squads/$team/invitations","POST",JSONObject().put("userId",user.id)) { value,error -> if(current()&&selected==team) done(value!=null,error) } }, invitationOnly = true); d.content.add(picker); d.dialog.addWindowListener(object:WindowAdapter(){override fun windowClosed(e: WindowEvent){picker.close(); if(current()) refresh()}})
        closeMessageDialogOnAccountChange(d.dialog, controller); picker.load(); d.open() }
    // The same dialog handles both leaving the squad and transferring the wallet balance to it;
    // the text shows the policy or the amount and the target.
    private fun ratingAction(team: JSONObject, leave: Boolean) { val d=secondaryDialog(this, if(leave)"Выйти из сквада?" else "Передать рейтинг?",480,250); d.content.background=Color.WHITE; d.content.add(boundBodyText(14,PalColors.INK){ if(leave)"${uiText(squadPolicyText(team.optString("ratingPolicy")))}\n${uiText("Опубликованные палсы остаются в команде.")}" else "${squadPoints(wallet)} → ${team.optString("title")}"}, BorderLayout.NORTH)
        // One client id is made per dialog, so retrying after an error sends the same id;
        // `pending` blocks double clicks while a request is in flight.
        val id=UUID.randomUUID().toString(); val error=label("",12,PalColors.DANGER); d.content.add(error, BorderLayout.CENTER); var pending=false
        // After leaving, selected is cleared so the refresh falls back to the first remaining
        // squad; Сквад's list (Мой сквад) is read again too.
        d.content.add(primaryButton(if(leave)"Выйти из сквада" else "Передать"){ if(!pending){pending=true; api("/api/v1/squads/${team.optString("id")}/${if(leave)"leave" else "rating/transfer"}","POST",JSONObject().put("clientId",id)){v,e-> if(!current())return@api; pending=false; if(v==null) error.text=e.orEmpty() else {d.dispose(); if(leave) { selected=""; controller.loadBlogs() }; refresh()}}}}, BorderLayout.SOUTH)
        closeMessageDialogOnAccountChange(d.dialog, controller); d.open() }
}

/**
 * Divides milli-points by 1000 times the divisor, truncating to 3 decimals, then uses a comma as
 * the decimal mark. For example 12345 gives "12,345", 10000 gives "10", and a divisor of 0 is
 * treated as 1.
 */
fun squadPoints(milli: Long, divisor: Int = 1): String {
    return BigDecimal.valueOf(milli)
        .divide(BigDecimal.valueOf(1000L * divisor.coerceAtLeast(1)), 3, RoundingMode.DOWN)
        .stripTrailingZeros()
        .toPlainString()
        .replace('.', ',')
}

/**
 * Any policy value other than "portable" gets the text for ratings that stay with the squad.
 */
fun squadPolicyText(policy: String): String = if (policy == "portable") {
    "При выходе участник забирает равную долю рейтинга и может передать её другому скваду."
} else {
    "При выходе участника рейтинг остаётся скваду. Доли остальных пересчитываются поровну."
}

/**
 * Loads the named artwork and scales it to a square of `size` pixels.
 */
private fun squadIcon(art: String, size: Int): Icon =
    ImageIcon(SquadArtwork.image(art).getScaledInstance(size, size, Image.SCALE_SMOOTH))

/**
 * Builds a button that shows a material's score and the current user's reaction, and opens a
 * picker that PUTs the chosen reaction for that material.
 */
fun squadReactionButton(
    controller: DesktopController,
    material: JSONObject,
    overVideo: Boolean = false,
): JButton {
    // Works on a copy made through the JSON text, so updates after a reaction do not touch the
    // caller's object.
    var current = JSONObject(material.toString())
    val fence = controller.session?.let { DesktopSessionFence.capture(it) }
    val button = if (overVideo) PalsPulseButton() else JButton()
    button.name = "squad-reaction-${material.optString("id")}"
    button.isOpaque = !overVideo
    button.background = Color.WHITE
    button.border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
    button.font = palFont(11)
    button.horizontalTextPosition = if (overVideo) SwingConstants.CENTER else SwingConstants.LEFT
    if (overVideo) {
        button.verticalTextPosition = SwingConstants.BOTTOM
        button.foreground = Color.WHITE
        button.preferredSize = Dimension(62, 65)
        button.maximumSize = button.preferredSize
    }
    button.toolTipText = "Реакции сквада"
    button.accessibleContext.accessibleName = "Реакции сквада"

    fun refresh() {
        // Half-points are turned into milli-points by multiplying by 500; for example 3 gives
        // 1500, shown as "1,5".
        button.text = squadPoints(current.optLong("scoreHalfPoints") * 500L)
        val reaction = PalSquadReactions.find(current.optString("myReaction"))
        button.icon = squadIcon(reaction?.art ?: "reaction-14", if (overVideo) 42 else 30)
        // The button is enabled only for published materials; a missing status counts as
        // published.
        button.isEnabled = current.optString("status", "published") == "published"
    }
    refresh()

    button.addActionListener {
        val popup = JPopupMenu().apply {
            background = Color.WHITE
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        }
        val warning = label("", 12, PalColors.DANGER)
        var busy = false
        fun choose(reaction: String?) {
            // Does nothing while a request is pending, or if there was no session when the button
            // was built or the session has changed since.
            if (busy || fence == null || !fence.matches(controller.session)) return
            busy = true
            button.isEnabled = false
            val path = "/api/v1/blog-materials/${material.optString("id")}/reaction"
            controller.arkObject(
                path,
                "PUT",
                JSONObject().put("reaction", reaction ?: JSONObject.NULL),
            ) { result, error ->
                if (!fence.matches(controller.session)) return@arkObject
                busy = false
                button.isEnabled = true
                if (result == null) warning.text = error ?: "Не удалось сохранить реакцию"
                else {
                    // The server's reply becomes the new state that `refresh` reads for the score
                    // and icon.
                    current = result
                    refresh()
                    popup.isVisible = false
                    (button as? PalsPulseButton)?.animatePress()
                }
            }
        }

        popup.add(JPanel(BorderLayout(0, 8)).apply {
            background = Color.WHITE
            add(JPanel(GridLayout(0, 3, 6, 6)).apply {
                background = Color.WHITE
                PalSquadReactions.all.forEach { definition ->
                    add(JButton(definition.title + " " + definition.pointsLabel, squadIcon(definition.art, 42)).apply {
                        font = palFont(11)
                        preferredSize = Dimension(112, 76)
                        // The reaction the user has already chosen is highlighted.
                        background = if (current.optString("myReaction") == definition.key) {
                            PalColors.SURFACE_BLUE
                        } else Color.WHITE
                        verticalTextPosition = SwingConstants.BOTTOM
                        horizontalTextPosition = SwingConstants.CENTER
                        addActionListener { choose(definition.key) }
                    })
                }
            }, BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                background = Color.WHITE
                add(warning, BorderLayout.CENTER)
                add(outlinedButton("Убрать реакцию") { choose(null) }, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        })
        // Opens the picker above the button, aligned to its right edge.
        popup.show(button, button.width - popup.preferredSize.width, -popup.preferredSize.height)
    }
    return button
}
