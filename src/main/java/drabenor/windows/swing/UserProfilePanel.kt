/*
 * Shows one user's public profile as a Swing panel, with an identity column on the left and a
 * tabbed, paged grid of that user's publications on the right, both filled from asynchronous
 * DesktopController calls. A controller listener keeps the panel tied to the signed-in account and
 * to the state of the direct conversation with the user. Each asynchronous answer is checked
 * against disposed, active and a generation counter before it touches the UI. The expected
 * lifecycle is construction, then resume() to start loading, then suspendPrivateData() while the
 * panel is hidden, and finally close() to unsubscribe. The top-level helpers open a publication
 * reader, draw clipped and scaled portrait images, bind keystrokes, format last-seen times and lay
 * out a wrapping icon row.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.net.URI
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import java.awt.image.BufferedImage
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt
import drabenor.windows.model.PALPARA_GOALS
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalProfileLinkKind
import drabenor.windows.model.PalProfilePublication
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.PalUser
import drabenor.windows.model.ProfileContentTab
import drabenor.windows.model.ProfilePageState
import drabenor.windows.model.publicProfilePhone
import drabenor.windows.model.visibleLinks
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot
import org.json.JSONObject
import drabenor.windows.model.isImageMedia
import drabenor.windows.model.isVideoMedia
import drabenor.windows.model.userFacingAttachmentName

/**
 * Panel that owns the profile view and a controller subscription; closeProfile is called after
 * actions that leave the profile and when the signed-in account changes.
 */
internal class UserProfilePanel(
    private val controller: DesktopController,
    initialUser: PalUser,
    private val closeProfile: () -> Unit,
) : JPanel(BorderLayout(24, 0)), AutoCloseable {
    /**
     * Starts as a profile built only from the initial user and is replaced by each accepted
     * loadProfile answer; suspendPrivateData and close strip contactPhone from it.
     */
    private var profile = PalPublicProfile(initialUser)
    /**
     * Captured once at construction, so any later snapshot or media update carrying a different
     * session token is treated as a switch to another account.
     */
    private val accountToken = controller.session?.token
    /**
     * Incremented by loadProfile, suspendPrivateData and close; a loadProfile callback whose
     * captured value no longer matches is dropped.
     */
    private var profileGeneration = 0L
    private var disposed = false
    /**
     * Set by resume and cleared by suspendPrivateData; profile answers that arrive while it is
     * false are discarded.
     */
    private var active = false
    private var tab = ProfileContentTab.PUBLICATIONS
    /**
     * Holds the accumulated publications of the current tab, the loading flag, the next offset and
     * its own request generation through begin and finish.
     */
    private val page = ProfilePageState()
    private val details = column()
    private val content = column()
    /**
     * Publication tiles, two columns by default; the resize listener switches to a single column
     * when the content scroll pane is narrower than 430 px.
     */
    private val media = JPanel(GridLayout(0, 2, 12, 12)).apply { isOpaque = false }
    private val tabButtons = LinkedHashMap<ProfileContentTab, JButton>()
    /**
     * A single label reused for the loading text, the empty-section text and failure messages.
     */
    private val message = wrapText("Получаем материалы…", 14, PalColors.MUTED, 2)
    /**
     * Both this button and retry call loadContent, which requests the next offset of the current
     * tab; the callback decides which of the two is visible.
     */
    private val more = outlinedButton("Показать ещё") { loadContent() }
    private val retry = outlinedButton("Повторить") { loadContent() }
    private val portrait = ProfilePortraitPanel(controller, profile)
    private val identityScroll = scroll(details)
    private val contentScroll = scroll(content)
    private var subscription: AutoCloseable? = null
    /**
     * Muted and blocked flags of the direct conversation as they were last rendered, or a pair of
     * nulls when no direct conversation exists; the listener re-renders the identity column only
     * when this pair changes.
     */
    private var renderedDirectState: Pair<Boolean?, Boolean?>? = null
    /**
     * Set while a profilePublication request is in flight so that a second click cannot open
     * another reader before the answer arrives.
     */
    private var openingPublication = false
    /**
     * Last snapshot delivered by the controller listener, needed by the edit-profile menu action;
     * it stays null until the first notification, and the action does nothing until then.
     */
    private var latestSnapshot: DesktopSnapshot? = null

    init {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(12, 20, 20, 20)
        identityScroll.preferredSize = Dimension(310, 540)
        add(identityScroll, BorderLayout.WEST)
        add(contentScroll, BorderLayout.CENTER)
        // The identity column is built before the tab strip, so the portrait and the actions are
        // present even before any data loads.
        renderIdentity()
        val tabs = JPanel(FlowLayout(FlowLayout.LEFT, 2, 4)).apply {
            isOpaque = false
        }
        // One tab button per enum entry in declaration order; the LinkedHashMap keeps that order
        // for updateTabs.
        ProfileContentTab.entries.forEach { value ->
            flatButton(value.title) { selectTab(value) }.also { button ->
                button.font = palFont(15, true)
                button.margin = Insets(7, 10, 7, 10)
                button.isFocusPainted = true
                button.accessibleContext.accessibleName = value.title
                tabButtons[value] = button
                tabs.add(button)
            }
        }
        // The tab strip scrolls only horizontally and has a fixed height of 61 px, so a narrow
        // window shows a scroll bar instead of wrapping the tabs.
        val tabScroll = JScrollPane(tabs).apply {
            border = null
            viewport.isOpaque = false
            isOpaque = false
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
            preferredSize = Dimension(440, 61)
            maximumSize = Dimension(Int.MAX_VALUE, 61)
        }
        // The content column order is tabs, grid, status message, retry and more; the glue at the
        // end keeps these at the top.
        content.add(tabScroll)
        content.add(vGap(12))
        content.add(media)
        content.add(message)
        content.add(vGap(12))
        content.add(retry)
        content.add(more)
        content.add(Box.createVerticalGlue())
        // When the panel is narrower than 790 px the identity column shrinks to 265 px. The grid
        // is resized again after the column count changes, because its row count depends on the
        // columns; for example 5 items in 1 column need 5 rows, a maximum height of 1100.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) {
                identityScroll.preferredSize =
                    Dimension(if (width < 790) 265 else 310, 540)
                media.layout = GridLayout(0, if (contentScroll.width < 430) 1 else 2, 12, 12)
                sizeMediaGrid()
                revalidate()
            }
        })
        // Runs on every controller change; it stores the snapshot and either closes the profile or
        // refreshes the parts that depend on live state.
        subscription = controller.addListener { snapshot ->
            latestSnapshot = snapshot
            // A different account is now signed in: hide private data and close the profile.
            if (snapshot.session?.token != accountToken) {
                suspendPrivateData()
                closeProfile()
                return@addListener
            }
            // The direct conversation is the first one of kind "direct" whose other participant is
            // the profile user.
            val direct = snapshot.conversations.firstOrNull {
                it.kind == "direct" && it.otherUser?.id == profile.user.id
            }
            // The identity is rebuilt only when muted or blocked changes; for example, muting
            // turns the pair from (false, false) into (true, false), which swaps the sound
            // action's label and icon. The portrait and tiles are repainted on every change either
            // way.
            if (renderedDirectState != (direct?.muted to direct?.blocked))
                renderIdentity()
            portrait.repaint()
            media.repaint()
        }
        // Paints the initial selection, PUBLICATIONS, once the buttons exist.
        updateTabs()
    }

    /**
     * Guarded so that repeated calls while active do nothing. The profile is always re-requested,
     * but content is loaded only when no items are kept and no request is running, so items
     * survive a suspend and resume.
     */
    fun resume() {
        if (disposed || active) return
        active = true
        loadProfile()
        if (page.items.isEmpty() && !page.loading) loadContent()
    }

    /**
     * Bumping the generation drops any pending profile answer. Removing the phone and re-rendering
     * takes the number off screen at once; the loaded publications are left untouched.
     */
    fun suspendPrivateData() {
        active = false
        profileGeneration += 1
        profile = profile.copy(contactPhone = null)
        renderIdentity()
    }

    /**
     * On success the whole identity column is rebuilt from the new profile. On failure the error
     * text and a retry button are appended to the current column without clearing it.
     */
    private fun loadProfile() {
        profileGeneration += 1
        val generation = profileGeneration
        controller.publicProfile(profile.user) { value, failure ->
            // Ignore answers to outdated requests.
            if (disposed || !active || generation != profileGeneration) return@publicProfile
            if (value != null) {
                profile = value
                portrait.updateProfile(value)
                renderIdentity()
            } else {
                details.add(wrapText(
                    failure ?: "Не удалось обновить профиль",
                    13,
                    PalColors.DANGER,
                    2,
                ))
                details.add(outlinedButton("Обновить профиль") { loadProfile() })
                details.revalidate()
            }
        }
    }

    /**
     * Rebuilds the identity column from scratch in a fixed order: portrait, dating badge, name
     * row, presence, actions, subscription row, call notice, info rows and bio. It also records
     * renderedDirectState for the listener's change check.
     */
    private fun renderIdentity() {
        val user = profile.user
        details.removeAll()
        details.add(portrait)
        if (user.dating.enabled) {
            details.add(vGap(10))
            details.add(datingBadge(user))
        }
        details.add(vGap(14))
        val nameText = rawWrapText(
            user.displayName,
            24,
            PalColors.INK,
            1,
        )
        val nameTrend = PaidTrendBadge(controller, "profile", user.id)
        // The preferred width uses the parent's width, or 265 when it is not laid out yet, minus
        // the insets. Text width is the smaller of the measured name plus 4 and the space left
        // after the trend badge and an 8 px gap, but never less than 40; with a 310 px parent, a
        // 60 px badge and a 100 px name this gives 104, and the row asks for 104 + 8 + 60 = 172.
        val nameRow = object : JPanel(BorderLayout(8, 0)) {
            override fun getPreferredSize(): Dimension {
                val available = (parent?.width?.takeIf { it > 0 }
                    ?: 265) - ((parent?.insets?.let { it.left + it.right } ?: 0))
                val textWidth = minOf(
                    nameText.getFontMetrics(nameText.font)
                        .stringWidth(user.displayName) + 4,
                    (available - nameTrend.preferredSize.width - 8).coerceAtLeast(40),
                )
                // Gives the name label its computed width before its preferred height is read
                // below.
                nameText.setSize(textWidth, nameText.height.coerceAtLeast(1))
                return Dimension(
                    textWidth + 8 + nameTrend.preferredSize.width,
                    maxOf(nameText.preferredSize.height,
                          nameTrend.preferredSize.height),
                )
            }

            // Keeping the maximum equal to the preferred size stops the enclosing column from
            // stretching the row.
            override fun getMaximumSize(): Dimension = preferredSize
        }.apply {
            name = "profileNameRow"
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(nameText, BorderLayout.CENTER)
            add(nameTrend, BorderLayout.EAST)
        }
        details.add(nameRow)
        details.add(vGap(4))
        details.add(
            label(if (user.online) "В сети" else profilePresence(user.lastSeenAt), 14,
                if (user.online) PalColors.GREEN else PalColors.MUTED),
        )
        details.add(vGap(16))
        // Reads the controller's current conversations rather than a snapshot, so the state
        // recorded below matches what the listener compares against.
        val direct = controller.conversations.firstOrNull {
            it.kind == "direct" && it.otherUser?.id == user.id
        }
        renderedDirectState = direct?.muted to direct?.blocked
        val actions = JPanel(GridLayout(1, 4, 4, 0)).apply { isOpaque = false }
        // On the user's own profile the chat, sound and call actions are disabled.
        val self = controller.session?.user?.id == user.id
        renderIdentityAction(actions, "Чат", Glyph.PAL_MESSAGE, enabled = !self) {
            controller.startDirectConversation(user)
            closeProfile()
        }
        val muted = direct?.muted == true
        renderIdentityAction(
            actions,
            if (muted) "Без звука" else "Звук",
            if (muted) Glyph.NOTIFICATIONS_OFF else Glyph.NOTIFICATIONS,
            enabled = !self,
        ) {
            // The sound action opens or reuses the direct conversation and flips muted on the
            // conversation passed to the callback, not on the one found above.
            controller.startDirectConversation(user) { conversation ->
                controller.updateConversationState(conversation, muted = !conversation.muted)
            }
        }
        // Calls need another user who accepts calls from non-contacts and a direct conversation
        // that is not blocked; when there is no conversation, blocked is null and does not prevent
        // the call.
        val callsAllowed = !self && user.allowNonContactCalls && direct?.blocked != true
        renderIdentityAction(actions, "Звонок", Glyph.PHONE, enabled = callsAllowed) {
            controller.startProfileCall(user, false)
            closeProfile()
        }
        renderIdentityAction(actions, "Видео", Glyph.VIDEO, enabled = callsAllowed) {
            controller.startProfileCall(user, true)
            closeProfile()
        }
        actions.maximumSize = Dimension(Int.MAX_VALUE, 66)
        details.add(actions)
        details.add(vGap(10))
        val subscriptionRow = JPanel(GridLayout(1, 2, 12, 0)).apply {
            isOpaque = false
            maximumSize = Dimension(Int.MAX_VALUE, 66)
        }
        subscriptionRow.add(profileActionButton("Подписки", Glyph.BOOKMARK, true) {
            showProfileSubscriptionsDialog(this, controller, user, closeProfile)
        }.apply { name = "profileSubscriptions" })
        subscriptionRow.add(profileActionButton("Общие", Glyph.GROUP, true) {
            showCommonSpacesDialog(this, controller, user, closeProfile)
        }.apply {
            name = "profileCommonSpaces"
            toolTipText = "Общие чаты, каналы и блогеры"
        })
        details.add(subscriptionRow)
        // This explanation appears only when calls are closed, and never on the user's own
        // profile.
        if (!user.allowNonContactCalls && !self) {
            details.add(vGap(10))
            details.add(wrapText(
                "Звонки от пользователей не из контактов закрыты.",
                13, PalColors.MUTED, 2,
            ).apply { maximumSize = Dimension(Int.MAX_VALUE, 45) })
        }
        details.add(vGap(16))
        val rows = JPanel(GridBagLayout()).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
        }
        // Incremented once per rendered row so the grid rows stay contiguous whichever of the
        // optional rows appear.
        var row = 0
        // The phone row appears only when publicProfilePhone returns a value; because suspend and
        // close null contactPhone, the next render drops it.
        publicProfilePhone(profile.contactPhone)?.let { phone ->
            renderIdentityRow(rows, row++, "Телефон", phone, onClick = {
                copyText(phone)
                controller.showNotice("Номер скопирован")
            })
        }
        if (user.handle.isNotBlank()) {
            renderIdentityRow(rows, row++, "Профиль", "@${user.handle}", onClick = {
                copyText("https://profiles.example/u/${user.handle}")
            })
        }
        // Email links open through mailto, blog and store links are handled inside the app and
        // close the profile, and any other kind goes through openProfileUri. For a store link the
        // last path segment must parse as an integer, such as a value ending in "/42" giving 42;
        // otherwise no store is opened, but the profile is still closed.
        user.profileLinks.visibleLinks().forEach { link ->
            renderIdentityRow(rows, row++, link.kind.label, link.label, onClick = {
                when (link.kind) {
                    PalProfileLinkKind.EMAIL -> openProfileUri("mailto:${link.value}")
                    PalProfileLinkKind.BLOG -> {
                        controller.openBlogLink(link.value)
                        closeProfile()
                    }
                    PalProfileLinkKind.STORE -> {
                        link.value.substringAfterLast('/').toIntOrNull()
                            ?.let(controller::openStoreLink)
                        closeProfile()
                    }
                    else -> openProfileUri(link.value)
                }
            })
        }
        // Birth date is shown only on the user's own profile. An ISO yyyy-MM-dd value is
        // reformatted day first with dots, and a value that fails to parse is shown as stored.
        if (self && user.birthDate.isNotBlank()) {
            val birthDate = user.birthDate
            val text = runCatching {
                LocalDate.parse(birthDate)
                    .format(DateTimeFormatter
                        .ofPattern("dd.MM.yyyy"))
            }.getOrDefault(birthDate)
            renderIdentityRow(rows, row++, "День рождения", text)
        }
        // Pins the maximum height to the preferred height so the grid is not stretched vertically
        // by the column layout.
        rows.maximumSize = Dimension(Int.MAX_VALUE, rows.preferredSize.height)
        details.add(rows)
        if (user.bio.isNotBlank()) {
            details.add(vGap(4))
            // The "about" heading is added only on the user's own profile; other users see just
            // the bio text.
            if (self) {
                details.add(label("О себе", 14, PalColors.MUTED))
                details.add(vGap(5))
            }
            details.add(ContentBodyText(user.bio))
            details.add(vGap(10))
        }
        details.add(Box.createVerticalGlue())
        details.revalidate()
        details.repaint()
    }

    /**
     * Adds one action button to the row of four.
     */
    private fun renderIdentityAction(
        actions: JPanel,
        title: String,
        glyph: Glyph,
        enabled: Boolean = true,
        run: () -> Unit,
    ) {
        actions.add(profileActionButton(title, glyph, enabled, run))
    }

    /**
     * Puts the title in column 0 and the value in column 1, which takes the extra width. A value
     * with onClick becomes a flat blue button whose tooltip repeats the full text; otherwise it is
     * a plain label.
     */
    private fun renderIdentityRow(
        rows: JPanel,
        row: Int,
        title: String,
        value: String,
        onClick: (() -> Unit)? = null,
    ) {
        val constraints = GridBagConstraints().apply {
            gridx = 0
            gridy = row
            anchor = GridBagConstraints.NORTHWEST
            insets = Insets(0, 0, 10, 12)
        }
        rows.add(label(title, 14, PalColors.MUTED), constraints)
        constraints.apply {
            gridx = 1
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            insets = Insets(0, 0, 10, 0)
        }
        val field: JComponent = if (onClick != null) {
            flatButton(value) { onClick() }.apply {
                font = palFont(15)
                foreground = PalColors.BLUE
                margin = Insets(0, 0, 0, 0)
                toolTipText = value
                isFocusPainted = true
            }
        } else rawLabel(value, 15)
        rows.add(field, constraints)
    }

    /**
     * The status icon opens the dating dialog. A gender icon is added only for "male" or "female",
     * then an arrow and the sought gender: both icons for "any", one icon for "male" or "female",
     * none otherwise. Goal icons follow in PALPARA_GOALS order, limited to the user's goals.
     */
    private fun datingBadge(user: PalUser): JPanel {
        val row = ProfileBadgeRow().apply { isOpaque = false }
        val badge = flatButton("", ResourceImageIcon("palpara_status.png", 36)) {
            showDatingProfile(user)
        }.apply {
            toolTipText = "Открыть анкету ПалПары"
            accessibleContext.accessibleName = toolTipText
            isFocusPainted = true
        }
        row.add(badge)
        if (user.gender in setOf("male", "female")) addGenderIcon(row, user.gender)
        row.add(label("→", 16))
        when (user.dating.lookingForGender) {
            "any" -> {
                addGenderIcon(row, "male")
                addGenderIcon(row, "female")
            }
            "male", "female" -> addGenderIcon(row, user.dating.lookingForGender)
        }
        val paidGoals = PALPARA_GOALS.filter { it.key in user.dating.goals }
        paidGoals.forEach { goal ->
            row.add(JLabel(ResourceImageIcon(goal.iconResource, 27)).apply {
                toolTipText = goal.title
            })
        }
        return row
    }

    private fun addGenderIcon(row: ProfileBadgeRow, value: String) {
        row.add(JLabel(ResourceImageIcon("palpara_gender_$value.png", 26)))
    }

    /**
     * Age appears only when it is known. The age range joins whichever bounds exist, for example
     * "от 25 до 30" when both are set or just "от 25" with only a minimum. Blank entries among
     * city, about, interests, goals and lookingForText are skipped.
     */
    private fun showDatingProfile(user: PalUser) {
        val dialog = secondaryDialog(this, "ПалПара", 500, 570)
        dialog.body.add(rawLabel(user.displayName, 22, PalColors.INK, true))
        dialog.body.add(vGap(12))
        user.dating.age?.let {
            dialog.body.add(label("Возраст: $it", 15))
            dialog.body.add(vGap(10))
        }
        val lookingForText = when (user.dating.lookingForGender) {
            "male" -> "Мужчину"
            "female" -> "Женщину"
            else -> "Мужчину или женщину"
        }
        val range = listOfNotNull(user.dating.lookingForMinAge?.let { "от $it" },
            user.dating.lookingForMaxAge?.let { "до $it" }).joinToString(" ")
        dialog.body.add(label("Ищет: $lookingForText" +
            if (range.isNotBlank()) ", $range лет" else "", 15))
        dialog.body.add(vGap(10))
        val paidGoals = PALPARA_GOALS.filter { it.key in user.dating.goals }
        listOf(user.dating.city,
            user.dating.about,
            user.dating.interests.joinToString(" · "),
            paidGoals.joinToString(" · ") { it.title },
            user.dating.lookingForText)
            .filter { !it.isNullOrBlank() }
            .forEach {
                dialog.body.add(ContentBodyText(it))
                dialog.body.add(vGap(10))
            }
        dialog.body.add(Box.createVerticalGlue())
        dialog.open()
    }

    /**
     * Opens a popup at the anchor's bottom-left corner. Editing appears only on the user's own
     * profile and reporting only on other profiles. When a direct conversation exists, its actions
     * are added but limited to the five listed glyphs.
     */
    fun menu(anchor: Component) {
        val user = profile.user
        val direct = controller.conversations.firstOrNull {
            it.kind == "direct" && it.otherUser?.id == user.id
        }
        val actions = buildList<PopupAction> {
            add(PopupAction("В тренд", Glyph.STAR, icon = trendsIcon(22)) {
                sendPaidTrend(controller, "profile", user.id)
            })
            if (controller.session?.user?.id == user.id) {
                add(PopupAction("Изменить профиль", Glyph.EDIT) {
                    latestSnapshot?.let { showSettingsDialog(this@UserProfilePanel, controller, it) }
                })
            }
            add(PopupAction("Копировать ссылку на профиль", Glyph.LINK) {
                copyText("https://profiles.example/u/${user.handle}")
            })
            add(PopupAction("Обсуждение медиатеки", Glyph.CHAT) {
                controller.openUserMediaDiscussion(user.id)
                closeProfile()
            })
            if (direct != null) {
                addAll(conversationPopupActions(this@UserProfilePanel, controller, direct)
                    .filter { it.glyph in setOf(Glyph.STAR, Glyph.BLOCK,
                        Glyph.DELETE_SWEEP, Glyph.ARCHIVE, Glyph.UNARCHIVE) })
            }
            if (controller.session?.user?.id != user.id) {
                add(PopupAction("Пожаловаться", Glyph.GAVEL, true) {
                    showReportDialog(this@UserProfilePanel, controller, "user", user.id, user.displayName)
                })
            }
        }
        showPopupMenu(anchor, 0, anchor.height, actions)
    }

    /**
     * Selecting the tab that is already loading is ignored. Any other call, including selecting
     * the current tab when it is idle, resets paging and reloads; openPublication relies on this
     * to refresh the tab.
     */
    internal fun selectTab(value: ProfileContentTab) {
        if (tab == value && page.loading) return
        tab = value
        page.reset()
        media.removeAll()
        updateTabs()
        loadContent()
    }

    /**
     * The selected tab gets blue text and a 2 px blue bottom line. The others get muted text and a
     * surface-coloured line of the same thickness, so every button keeps the same height.
     */
    private fun updateTabs() {
        tabButtons.forEach { (value, button) ->
            button.foreground = if (value == tab) PalColors.BLUE else PalColors.MUTED
            button.border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(
                    0, 0, 2, 0, if (value == tab) PalColors.BLUE else PalColors.SURFACE,
                ),
                BorderFactory.createEmptyBorder(8, 10, 8, 10),
            )
            button.isBorderPainted = true
        }
    }

    /**
     * page.begin returns a request generation, or null, in which case nothing happens. In the
     * callback, page.finish decides whether the result still applies, and the grid is rebuilt from
     * all accumulated items, not only the new page.
     */
    private fun loadContent() {
        if (disposed) return
        val generation = page.begin() ?: return
        retry.isVisible = false
        more.isVisible = false
        message.text = "Получаем материалы…"
        message.foreground = PalColors.MUTED
        message.isVisible = true
        controller.profilePublications(
            profile.user.id,
            tab,
            page.nextOffset,
        ) { result, failure ->
            if (disposed || !page.finish(generation, result)) return@profilePublications
            media.removeAll()
            page.items.forEach { item -> media.add(publicationTile(item)) }
            sizeMediaGrid()
            // A failure text takes priority; otherwise the empty message differs between the
            // user's own profile and someone else's. The label is shown only on failure or when
            // there are no items.
            message.text = failure ?: if (controller.session?.user?.id == profile.user.id)
                "В этом разделе пока нет материалов"
            else "В этом разделе пока нет открытых материалов"
            message.foreground = if (failure != null) PalColors.DANGER else PalColors.MUTED
            message.isVisible = failure != null || page.items.isEmpty()
            more.isVisible = page.hasMore
            retry.isVisible = failure != null
            content.revalidate()
            content.repaint()
        }
    }

    /**
     * Rows are the ceiling of items divided by columns; 5 items in 2 columns give 3 rows and a
     * maximum height of 660, since each row is budgeted 220 px.
     */
    private fun sizeMediaGrid() {
        val columns = (media.layout as GridLayout).columns.coerceAtLeast(1)
        val rows = (page.items.size + columns - 1) / columns
        media.maximumSize = Dimension(Int.MAX_VALUE, rows * 220)
    }

    /**
     * Builds a clickable tile with a preview area, a caption row and an optional trend badge; a
     * click, Enter or the popup's open action all lead to openPublication.
     */
    private fun publicationTile(item: PalProfilePublication): JButton {
        val button = flatButton { openPublication(item) }.apply {
            name = "profilePublication-${item.source}-${item.id}"
            layout = BorderLayout(0, 8)
            margin = Insets(0, 0, 0, 0)
            isFocusPainted = true
            preferredSize = Dimension(180, 205)
            add(object : JComponent() {
                override fun paintComponent(g: Graphics) {
                    // The preview is requested on every paint. Until an image is available, a
                    // centred 40 px glyph chosen by item kind is drawn instead.
                    val image = item.preview?.let(controller::attachmentPreviewImage)
                    if (image != null) {
                        drawProfileImage(g, image, width, height, false)
                    } else {
                        LineIcon(when (item.kind) {
                            "audio" -> Glyph.MUSIC
                            "video" -> Glyph.VIDEO
                            "application" -> Glyph.FILE
                            else -> Glyph.MEDIA
                        }, PalColors.BLUE, 40).paintIcon(this, g, (width - 40) / 2, (height - 40) / 2)
                    }
                }
            }, BorderLayout.CENTER)
            val caption = rawLabel(item.title.ifBlank { tab.title }, 14).also {
                it.toolTipText = item.title
            }
            // The visibility button exists only for items backed by a media item, and only when
            // mediaVisibilityButton returns one.
            val visibilityButton = item.mediaItem?.let {
                mediaVisibilityButton(this@UserProfilePanel, controller, it, ::mediaUpdated)
            }
            val bottom = JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(visibilityButton?.let { button ->
                    JPanel(BorderLayout(4, 0)).apply {
                        isOpaque = false
                        add(caption, BorderLayout.CENTER)
                        add(button, BorderLayout.EAST)
                    }
                } ?: caption)
                // Only media and blog items can be trended; their sources map to the "media_item"
                // and "blog_material" target types.
                if (item.source in setOf("media", "blog")) {
                    val targetType = if (item.source == "media") "media_item" else "blog_material"
                    add(PaidTrendBadge(controller, targetType, item.id))
                }
            }
            add(
                bottom,
                BorderLayout.SOUTH,
            )
            toolTipText = item.title
            accessibleContext.accessibleName = item.title.ifBlank { tab.title }
            // Clicks on the tile's children are forwarded to doClick, so clicking the preview or
            // the caption opens the publication too.
            components.forEach { installClickHandler(it) { doClick(0) } }
            bind("ENTER") { doClick(0) }
            installPopupHandler(this) {
                buildList {
                    add(PopupAction("Открыть", Glyph.VISIBILITY) { openPublication(item) })
                    if (item.source in setOf("media", "blog")) {
                        add(PopupAction("В тренд", Glyph.STAR,
                            icon = trendsIcon(22)) {
                            sendPaidTrend(controller,
                                if (item.source == "media") "media_item" else "blog_material",
                                item.id)
                        })
                    }
                    if (item.source == "media") {
                        add(PopupAction("Комментарии", Glyph.CHAT) { openPublication(item) })
                    }
                    val mediaItem = item.mediaItem
                    // The visibility toggle is offered only for media items owned by the signed-in
                    // user.
                    val own = mediaItem?.takeIf { it.ownerId == controller.session?.user?.id }
                    if (own != null) {
                        val isProfile = own.visibility == "profile"
                        add(PopupAction(
                            if (isProfile) "Сделать приватным" else "Показывать в профиле",
                            if (isProfile) Glyph.VISIBILITY_OFF else Glyph.VISIBILITY,
                        ) { showMediaVisibilityAction(this@UserProfilePanel, controller, own, ::mediaUpdated) })
                    }
                }
            }
        }
        return button
    }

    /**
     * Ignored after close or after an account switch. Otherwise the stored item is replaced and
     * every tile is rebuilt so the visibility state shows everywhere.
     */
    private fun mediaUpdated(item: PalMediaItem) {
        if (disposed || controller.session?.token != accountToken) return
        page.updateMedia(item)
        media.removeAll()
        page.items.forEach { stored -> media.add(publicationTile(stored)) }
        sizeMediaGrid(); content.revalidate(); content.repaint()
    }

    /**
     * An item that is not visible at this moment reloads the current tab instead of opening. The
     * flag is cleared when the answer arrives, even if the reader is not shown, and the answer is
     * dropped if the panel was closed or the tab changed meanwhile.
     */
    private fun openPublication(item: PalProfilePublication) {
        if (openingPublication || disposed) return
        if (!item.visibleAt()) {
            selectTab(tab)
            return
        }
        openingPublication = true
        val selectedTab = tab
        controller.profilePublication(
            profile.user.id,
            item.source,
            item.id,
            item.kind,
            item.title,
        ) { fresh, error ->
            openingPublication = false
            if (disposed || tab != selectedTab) return@profilePublication
            if (fresh?.visibleAt() == true) {
                showProfilePublicationReader(this, controller, fresh, ::mediaUpdated)
            } else {
                controller.showNotice(error ?: "Материал больше недоступен")
            }
        }
    }

    /**
     * Only http, https and mailto URIs are handed to Desktop. A malformed URI, any other scheme or
     * a failing Desktop call all end in the same notice.
     */
    private fun openProfileUri(value: String) {
        val uri = runCatching { URI(value) }.getOrNull()
        val opened = uri != null && uri.scheme in setOf("http", "https", "mailto") &&
            runCatching {
                if (uri.scheme == "mailto") Desktop.getDesktop().mail(uri)
                else Desktop.getDesktop().browse(uri)
            }.isSuccess
        if (!opened) controller.showNotice("Не удалось открыть ссылку")
    }

    /**
     * Setting disposed and bumping the generation make in-flight profile and content callbacks
     * no-ops, the phone is cleared, and the controller subscription is released once.
     */
    override fun close() {
        disposed = true
        profileGeneration += 1
        page.reset()
        profile = profile.copy(contactPhone = null)
        subscription?.close()
        subscription = null
    }

    companion object {
        private fun column() = ScrollableColumn()

        /**
         * Scrolls vertically only, with a 22 px scroll step.
         */
        private fun scroll(content: JComponent): JScrollPane {
            return JScrollPane(content).apply {
                border = null
                isOpaque = false
                viewport.isOpaque = false
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBar.unitIncrement = 22
            }
        }
    }
}

/**
 * Picks a viewer by content. A blog item with material JSON opens the blog reader, and a story
 * with exactly one attachment and no description opens that attachment directly. Anything else
 * gets a workspace reader page, and nothing opens when workspaceReader returns null.
 */
internal fun showProfilePublicationReader(
  parent: java.awt.Component,
  controller: DesktopController,
  item: PalProfilePublication,
  onMediaUpdated: (PalMediaItem) -> Unit = {},
) {
  if (item.source == "blog" && item.blog != null && item.blogMaterialJson != null) {
    showPublicBlogMaterialReader(parent, controller, item.blog, JSONObject(item.blogMaterialJson)) {}
    return
  }
  if (item.source == "story" && item.attachments.size == 1 && item.description.isBlank()) {
    openAttachmentPreview(parent, controller, item.attachments.single()); return
  }
  val page = workspaceReader(
    parent,
    controller,
    item.title.ifBlank { "Публикация" }
  ) ?: return
  item.mediaItem?.let { media -> mediaVisibilityButton(
    page.component, controller, media, onMediaUpdated
  )?.let(page.headerActions::add) }

  // The body holds the title, the optional description and, for each attachment, an inline preview
  // for image or video files followed by a button that opens the full attachment.
  val content = ScrollableColumn().apply {
    name = "profilePublicationSource"; isOpaque = false
    add(rawLabel(item.title, 20, PalColors.INK, true)); add(vGap(12))
    if (item.description.isNotBlank()) add(ContentBodyText(item.description))
    for (file in item.attachments) {
      if (file.isImageMedia() || file.isVideoMedia()) {
        add(MediaAttachmentPreview(
          controller = controller,
          attachment = file,
          previewWidth = 620,
          previewHeight = 330,
        ))
        add(vGap(8))
      }
      add(outlinedButton(
        file.userFacingAttachmentName()
      ) { openAttachmentPreview(
        page.component, controller, file
      ) }); add(vGap(8))
    }
  }
  // Media items wrap the body in a comment thread panel; other sources get a plain scroll pane.
  val comments = if (item.source == "media") ArkCommentThreadPanel(
    controller, mediaCommentThreadPath(item.id), item.title, onClose = page::closeForChat,
    sourceContent = content) else null
  page.content.add(JPanel(BorderLayout()).apply {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(18, 24, 18, 24)
    add(comments ?: JScrollPane(content).apply {
      border = null; isOpaque = false; viewport.isOpaque = false
    }, BorderLayout.CENTER)
  }, BorderLayout.CENTER)

  // Refreshes every MediaRefreshable child on each controller change. The subscription is closed
  // with the page, and comments load only once the page is shown.
  val refresh = controller.addListener { _ ->
    content.components.filterIsInstance<MediaRefreshable>().forEach(MediaRefreshable::refreshMedia)
  }
  page.onClose(refresh::close); page.openAfterShown { comments?.load() }
}

/**
 * An avatar key of "male" or "female" is used directly as the default avatar; any other key falls
 * back to the user's gender.
 */
internal fun defaultPortrait(
  user: PalUser
): BufferedImage? = AvatarIcon(
  name = user.displayName,
  defaultAvatarKey = when (user.avatar.key) { "male" -> "male"; "female" -> "female"; else -> user.gender }
).portraitImage()

// Grows from a rounded 140px-wide thumbnail into a full-width image with small corners as extent increases.
internal fun drawProfilePortrait(
  g: java.awt.Graphics,
  image: BufferedImage,
  w: Int,
  h: Int,
  width: Int,
) {
  // progress runs from 0 at width 140 to 1 at width 290; width 215 gives 0.5. With w = 400 the
  // target width is 140 + 260 × 0.5 = 270, and with h = 300 the radius is 270 × 0.5 + 14 × 0.5 =
  // 142.
  val progress = ((width - 140) / 150.0).coerceIn(0.0, 1.0)
  val targetW = (minOf(w, 140) + (w - minOf(w, 140)) * progress).roundToInt()
  val x = (w - targetW) / 2
  val radius = minOf(targetW, h) * (1.0 - progress) + 14.0 * progress
  val canvas = (g.create() as java.awt.Graphics2D).apply {
    setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
    setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    clip(java.awt.geom.RoundRectangle2D.Double(x.toDouble(), 0.0, targetW.toDouble(), h.toDouble(), radius, radius))
  }
  // Cover scaling fills the clip and crops the overflow; an 800 × 600 image in a 270 × 300 area
  // scales by max(0.3375, 0.5) = 0.5 to 400 × 300 and is drawn 65 px left of the clip's x so it
  // stays centred.
  val scale = maxOf(targetW / image.width.toDouble(), h / image.height.toDouble())
  val iw = (image.width * scale).roundToInt(); val ih = (image.height * scale).roundToInt()
  canvas.drawImage(image, x + (targetW - iw) / 2, (h - ih) / 2, iw, ih, null); canvas.dispose()
}

/**
 * A circle uses a square of the shorter side, centred horizontally and aligned to the top;
 * otherwise the full area is clipped with 14 px corners. fit takes the smaller scale to letterbox,
 * and the default takes the larger scale to cover.
 */
internal fun drawProfileImage(
  g: java.awt.Graphics,
  image: BufferedImage,
  w: Int,
  h: Int,
  circle: Boolean,
  fit: Boolean = false,
) {
  val targetW = if (circle) minOf(w, h) else w
  val targetH = if (circle) targetW else h
  val x = (w - targetW) / 2
  val canvas = (g.create() as java.awt.Graphics2D).apply {
    setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
    clip(if (circle) java.awt.geom.Ellipse2D.Double(x.toDouble(), 0.0, targetW.toDouble(), targetH.toDouble())
    else java.awt.geom.RoundRectangle2D.Double(x.toDouble(), 0.0, targetW.toDouble(), targetH.toDouble(), 14.0, 14.0))
  }
  val scale = if (fit) minOf(targetW / image.width.toDouble(), targetH / image.height.toDouble())
  else maxOf(targetW / image.width.toDouble(), targetH / image.height.toDouble())
  val iw = (image.width * scale).roundToInt()
  val ih = (image.height * scale).roundToInt()
  canvas.drawImage(image, x + (targetW - iw) / 2, (targetH - ih) / 2, iw, ih, null)
  canvas.dispose()
}

/**
 * The same key string is both the keystroke text and the action-map key. A root pane listens
 * anywhere in its focused window, while other components react only while they hold focus.
 */
internal fun bind(
  component: javax.swing.JComponent,
  key: String,
  action: () -> Unit,
) {
  component.getInputMap(
    if (component is javax.swing.JRootPane) javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
    else javax.swing.JComponent.WHEN_FOCUSED
  ).put(javax.swing.KeyStroke.getKeyStroke(key), key)

  component.actionMap.put(key, object : javax.swing.AbstractAction() {
    override fun actionPerformed(e: java.awt.event.ActionEvent) { action() }
  })
}

/**
 * Parses an ISO instant and formats it as day, month and time in the system time zone; any parse
 * failure, a blank value included, gives the plain offline text.
 */
private fun profilePresence(
  value: String
): String = runCatching {
  "был(а) ${DateTimeFormatter.ofPattern("dd.MM в HH:mm").withZone(ZoneId.systemDefault()).format(
    Instant.parse(value)
  )}"
}.getOrDefault("Не в сети")

/**
 * Recomputes FlowLayout wrapping to report a height that covers every wrapped line; the width is
 * the parent's, or 300 before layout. With a width of 300 and 36 px icons each icon adds 41, so
 * the eighth icon would reach 328 > 290 and starts a new line.
 */
private class ProfileBadgeRow : JPanel(FlowLayout(FlowLayout.CENTER, 5, 0)) {
    override fun getPreferredSize(): Dimension {
        val availableWidth = parent?.width?.takeIf { it > 0 } ?: 300
        var width = 0
        var height = 0
        var rowsHeight = 0
        components.filter(Component::isVisible).forEach { child ->
            val preferred = child.preferredSize
            val gap = 5
            if (width > 0 && width + preferred.width + gap > availableWidth - 10) {
                rowsHeight += height + gap
                width = 0
                height = 0
            }
            width += preferred.width + gap
            height = maxOf(height, preferred.height)
        }
        return Dimension(availableWidth, rowsHeight + height)
    }

    // Caps the height at the wrapped preferred height so the column layout does not stretch the
    // row.
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
}
