/*
 * Shows one attachment in a modeless dialog as an image, a video or an audio player, and, when a
 * story is given, turns into a full-window story player that walks storySequence with a progress
 * strip, a comment thread and tap, drag or arrow-key navigation. A fast preview from the
 * controller appears first, then controller.requestMediaFile hands the real file to showFullMedia,
 * which decodes images on a worker or binds the player. A generation counter, bumped on every
 * story move and retry, lets each async callback drop results meant for an earlier story. Pausing
 * is derived from several flags in paused(), and syncPause pushes that result to the player. A
 * session fence closes the dialog when the account changes, and dispose tears down the timer, the
 * global AWT listener, the subscription, the workers and the player.
 */
package drabenor.windows.swing

import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import javax.swing.text.JTextComponent
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.DesktopDeviceQrReader
import drabenor.windows.data.DeviceQrReadException
import drabenor.windows.data.toStoryOverlayJson
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalStory
import drabenor.windows.model.displayTextOverlays
import drabenor.windows.model.isActiveStory
import drabenor.windows.model.isAudioMedia
import drabenor.windows.model.isImageMedia
import drabenor.windows.model.isVideoMedia
import drabenor.windows.model.parsePalConversationInvitation
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * A null story gives the plain attachment viewer. A non-null story enables story mode, with
 * storySequence as its neighbours. onInvitation turns on the QR scan of full images, and
 * storyThreadLoader, when set, replaces the comment panel's own thread loading.
 */
internal class MediaViewerDialog(
    owner: Window?,
    private val controller: DesktopController,
    private var attachment: PalAttachment,
    private var story: PalStory? = null,
    private val allowExport: Boolean = true,
    private var storySequence: List<PalStory> = emptyList(),
    private val onInvitation: ((PalConversationInvitation) -> Unit)? = null,
    private val storyThreadLoader: ((PalStory, (JSONObject?, String?) -> Unit) -> Unit)? = null,
) : JDialog(owner) {
    /**
     * Holds the current media component in CENTER. It is emptied and refilled on every story move
     * and on each retry of non-image media.
     */
    private val canvas = JPanel(BorderLayout())
    /**
     * In story mode the label starts empty and later receives the caption, because the status row
     * stays hidden there unless a failure is shown.
     */
    private val status = if (story != null) rawLabel("", 12, Color(0xC7D0DF)) else
        label("Подготовка предпросмотра…", 12, Color(0xC7D0DF))
    /**
     * Set for video and audio and null for images. It is disposed and replaced whenever the story
     * changes or media is retried.
     */
    private var playback: FxPlaybackPanel? = null
    /**
     * Checked by every deferred callback, so that nothing touches the dialog after dispose.
     */
    private var disposed = false
    /**
     * Captured once at construction. It is null when there was no session then, and
     * belongsToCurrentAccount compares against it.
     */
    private val sessionFence = controller.session?.let { DesktopSessionFence.capture(it) }
    private var subscription: AutoCloseable? = null
    private var imageWorker: SwingWorkerImage? = null
    private var invitationWorker: SwingWorker<PalConversationInvitation?, Unit>? = null
    private var photo: FitImagePanel? = null
    private var lastPreview: BufferedImage? = null
    /**
     * The listener compares this with state.mediaRevision so that the preview is re-read only when
     * the revision changes.
     */
    private var lastMediaRevision = controller.mediaRevision
    /**
     * The download ring is shown only for video. It is hidden once a file result arrives or a
     * failure is shown.
     */
    private val mediaProgress = MediaTransferRing { controller.mediaDownloadProgress(attachment) }
        .apply { isVisible = isVideoMedia(attachment) }
    private val mediaRetry = flatButton("Повторить") { retryMedia() }.apply {
        name = "mediaRetry"
        foreground = Color.WHITE
        isVisible = false
    }
    private val mediaStatus = JPanel(BorderLayout(8, 0)).apply {
        isOpaque = false
        add(status, BorderLayout.CENTER)
        add(mediaProgress, BorderLayout.WEST)
        add(mediaRetry, BorderLayout.EAST)
    }
    /**
     * The position of the current story in storySequence. It falls back to 0 when the story is
     * absent or null, for example an empty sequence gives indexOfFirst -1, which becomes 0.
     */
    private var storyIndex = storySequence.indexOfFirst { it.id == story?.id }.coerceAtLeast(0)
    private val header = JPanel(BorderLayout()).apply { isOpaque = false }
    private val segments = StoryProgressStrip()
    /**
     * Incremented by moveStory and retryMedia. Callbacks capture the value at request time and do
     * nothing when it no longer matches.
     */
    private var generation = 0
    /**
     * Becomes true only after the full image is decoded. It gates the image-story clock and stops
     * refreshPreview from replacing the full image with a preview.
     */
    private var imageReady = false
    private var viewMarked = false
    private var storyFinished = false
    /**
     * Shown time of an image story, counted only while not paused. Five seconds fill one segment.
     */
    private var elapsedNanos = 0L
    private var lastTick = System.nanoTime()
    private var menuOpen = false
    private var pausedByUser = false
    private var comments: ArkCommentThreadPanel? = null
    private var storySurface: JPanel? = null
    private var storyMediaOverlay: StoryMediaOverlay? = null
    /**
     * Set by any interaction with the comment area or the engagement controls. It is cleared by
     * hiding the controls, by moving to another story and by the space key.
     */
    private var pausedByComments = false
    private var controlsVisible = false
    /**
     * Hiding the controls also ends the comment pause and moves focus to the canvas, so
     * editingComment turns false and the arrow and space keys work again.
     */
    private fun toggleStoryControls() {
        controlsVisible = !controlsVisible
        if (!controlsVisible) { pausedByComments = false; canvas.requestFocusInWindow() }
        header.isVisible = controlsVisible
        storyMediaOverlay?.controlsVisible = controlsVisible
        comments?.setStoryControlsVisible(controlsVisible)
        syncPause()
    }
    /**
     * A toolkit-wide listener, registered only in story mode. A mouse press or focus gain inside
     * this dialog pauses the story, except on the glass pane or the story surface, which serve
     * navigation. A wheel event anywhere in the dialog always pauses it.
     */
    private val commentInteraction = AWTEventListener { event ->
        val mouse = event as? java.awt.event.MouseEvent
        val focus = event as? java.awt.event.FocusEvent
        val wheel = event as? java.awt.event.MouseWheelEvent
        val src = (event as? ComponentEvent)?.component
        if ((mouse?.id == java.awt.event.MouseEvent.MOUSE_PRESSED || focus?.id == java.awt.event.FocusEvent.FOCUS_GAINED || wheel != null) &&
            src != null && SwingUtilities.isDescendingFrom(src, this)) {
            // Presses and focus on the navigation layer or the story media are left to
            // installStoryNavigation. Wheel scrolling still pauses, because it scrolls the view
            // toward the comments.
            if (wheel == null && (src == glassPane || storySurface?.let { it === src || SwingUtilities.isDescendingFrom(src, it) } == true)) return@AWTEventListener
            pausedByComments = true
            syncPause()
        }
    }
    /**
     * Ticks every 32 ms. lastTick advances on each tick even while paused, so paused time is never
     * added to elapsedNanos. A story that is no longer active is skipped. Image stories fill their
     * segment over 5 s, for example 2.5 s of unpaused time gives progress 0.5. Video progress
     * comes from onProgress instead.
     */
    private val storyTimer = Timer(32) {
        val nanos = System.nanoTime(); val delta = nanos - lastTick; lastTick = nanos
        if (story != null && !disposed && !paused()) {
            if (story?.let(::isActiveStory) != true) { moveStory(1); return@Timer }
            if (isImageMedia(attachment) && imageReady) {
                // Negative deltas are clamped to zero so progress never runs backwards.
                elapsedNanos += delta.coerceAtLeast(0L)
                segments.progress = (elapsedNanos / 5_000_000_000.0).toFloat().coerceAtMost(1f)
                segments.repaint()
                if (segments.progress >= 1f) moveStory(1)
            }
        }
    }
    init {
        modalityType = Dialog.ModalityType.MODELESS
        title = "Предпросмотр — ${userFacingAttachmentName(attachment)}"
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        minimumSize = Dimension(760, 520)
        size = Dimension(1040, 740)
        setLocationRelativeTo(owner)
        background = Color(0x111722)
        // Escape closes the dialog in both modes.
        rootPane.registerKeyboardAction({ dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW)

        val root = JPanel(BorderLayout()).apply {
            background = Color(0x111722)
            border = BorderFactory.createEmptyBorder(10, 14, 12, 14)
        }
        header.border = BorderFactory.createEmptyBorder(0, 2, 8, 0)
        root.add(header, BorderLayout.NORTH)
        canvas.background = Color(0x111722)
        canvas.isDoubleBuffered = true
        root.add(canvas, BorderLayout.CENTER)

        val footer = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(8, 2, 0, 2)
            add(mediaStatus, BorderLayout.CENTER)
            if (allowExport) {
                add(flatButton("Открыть системным приложением") { controller.openAttachment(attachment) }.apply {
                    name = "mediaExternalOpen"
                    foreground = Color(0xDCE7F7)
                }, BorderLayout.EAST)
            }
        }
        root.add(footer, BorderLayout.SOUTH)
        contentPane = root
        renderHeader()
        // Story mode rebuilds the layout. The padded root becomes storySurface, loses its border,
        // header, canvas and footer (export button included), and the canvas, header and status
        // move into a StoryMediaOverlay. A fresh contentPane then holds the comment panel, which
        // wraps the surface. storySurface must be set before attachStoryComments, which returns
        // early without it.
        if (story != null) {
            rootPane.putClientProperty("drabenor.whiteDialogs", true); status.isVisible = false; mediaStatus.isVisible = false
            val surface = contentPane as JPanel; storySurface = surface; surface.remove(canvas)
            (surface.layout as BorderLayout).getLayoutComponent(BorderLayout.SOUTH)?.let(surface::remove)
            surface.border = BorderFactory.createEmptyBorder(); surface.remove(header)
            val captionPanel = StoryCaptionPanel { syncPause() }
            storyMediaOverlay = StoryMediaOverlay(canvas, captionPanel, header, mediaStatus).also { surface.add(it, BorderLayout.CENTER) }
            contentPane = JPanel(BorderLayout()).apply { background = PalColors.SURFACE }
            attachStoryComments(); Toolkit.getDefaultToolkit().addAWTEventListener(commentInteraction, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.FOCUS_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK)
            status.text = story?.caption; installStoryNavigation(); storyTimer.start()
        }
        // Runs after the story setup so that the overlay exists to receive the preview's aspect
        // ratio.
        showInitialPreview()
        // paused() reads isActive, so focus changes must re-sync the pause state.
        addWindowFocusListener(object : WindowAdapter() {
            override fun windowGainedFocus(event: WindowEvent?) = syncPause()
            override fun windowLostFocus(event: WindowEvent?) = syncPause()
        })
        addWindowListener(object : WindowAdapter() {
            override fun windowOpened(event: WindowEvent?) {
                playback?.focusPlayback()
            }
        })
        // The controller callback is moved to the EDT. There it closes the dialog when the account
        // has changed, refreshes the preview when mediaRevision moves, and takes over a caption
        // edited elsewhere, both in story and in the storySequence copy.
        subscription = controller.addListener { state ->
            SwingUtilities.invokeLater {
                if (disposed) return@invokeLater
                if (!belongsToCurrentAccount()) { dispose(); return@invokeLater }
                if (lastMediaRevision != state.mediaRevision) {
                    lastMediaRevision = state.mediaRevision
                    refreshPreview()
                }
                // A caption changed elsewhere (the story row's "Изменить подпись") shows here too.
                state.stories.firstOrNull { it.id == story?.id && it.caption != story?.caption }?.let { updated ->
                    story = updated; storySequence = storySequence.map { if (it.id == updated.id) updated else it }; storyMediaOverlay?.caption?.setCaption(updated.caption)
                }
            }
        }
        // Uses expected 0, which equals the starting generation. If the user switches stories
        // before the file arrives, the result is dropped.
        controller.requestMediaFile(attachment) { file -> showFullMedia(file, 0) }
    }

    /**
     * Rebuilds the engagement controls and comment thread for the current story, removing the
     * previous thread panel first. The thread panel receives the story surface as its source
     * content, its composer height feeds the overlay's inset, and loaded threads go to the
     * engagement panel. Returns at once outside story mode or before storySurface exists.
     */
    private fun attachStoryComments() {
        val item = story ?: return; val surface = storySurface ?: return
        comments?.let(contentPane::remove)
        val engagement = StoryEngagementPanel(controller, item, { pausedByComments = true; syncPause() })
        storyMediaOverlay?.setControls(engagement)
        storyMediaOverlay?.overlays = item.displayTextOverlays()
        storyMediaOverlay?.caption?.setCaption(item.caption)
        storyMediaOverlay?.controlsVisible = controlsVisible
        comments = ArkCommentThreadPanel(controller, "/api/v1/stories/${item.id}/comments/thread", "Комментарии",
            sourceContent = surface,
            fillSourceViewport = true,
            loadThread = storyThreadLoader?.let { loader -> { done -> loader(item, done) } },
            onThreadLoaded = engagement::acceptThread,
            onComposerHeightChanged = { height -> storyMediaOverlay?.composerInset = height }).also {
            // The panel is added and laid out before load is called, and the overlay inset is
            // seeded from the composer's current height.
            contentPane.add(it, BorderLayout.CENTER); contentPane.revalidate(); contentPane.repaint(); it.setStoryControlsVisible(controlsVisible); storyMediaOverlay?.composerInset = it.storyComposerHeight(); it.load()
        }
    }
    /**
     * True when any pause source holds: visible controls, an expanded caption, an open menu, the
     * user's pause, comment interaction, or a window that is inactive or hidden.
     */
    private fun paused() = controlsVisible || storyMediaOverlay?.caption?.expanded == true || menuOpen || pausedByUser || pausedByComments || !isActive || !isVisible
    private fun syncPause() {
        // Resets the tick baseline. A video that finished while paused advances once nothing
        // pauses it anymore. Otherwise the current pause state is passed to the player.
        lastTick = System.nanoTime(); if (storyFinished && !paused()) { moveStory(1); return }; playback?.setStoryPaused(paused())
    }
    /**
     * Steps by offset and skips inactive stories in that direction. Going before the first story
     * does nothing, and going past the last closes the dialog. For example, in a sequence of 5
     * where index 3 is inactive, moving forward from 2 lands on 4, and moving forward from 4 makes
     * next 5, which is past lastIndex 4, so the dialog closes. On a valid move every per-story
     * state is reset and the view rebuilt.
     */
    private fun moveStory(offset: Int) {
        if (story == null || disposed) return
        var next = storyIndex + offset
        while (next in storySequence.indices && !isActiveStory(storySequence[next])) next += offset
        if (next < 0) return; if (next > storySequence.lastIndex) { dispose(); return }
        pausedByComments = false; controlsVisible = false; storyIndex = next; story = storySequence[next]; attachment = story!!.attachment
        // Bumping generation before cancelling the worker and disposing the player makes any late
        // callback from the old story a no-op.
        generation++; imageWorker?.cancel(true); imageWorker = null; playback?.disposePlayer(); playback = null; imageReady = false
        elapsedNanos = 0L; lastTick = System.nanoTime(); photo = null; lastPreview = null; viewMarked = false; storyFinished = false; segments.progress = 0f
        canvas.removeAll(); clearMediaFailure(story!!.caption); renderHeader(); attachStoryComments(); showInitialPreview()
        // Captures the new generation so that only this story's file is shown.
        val expected = generation; controller.requestMediaFile(attachment) { file -> showFullMedia(file, expected) }
        canvas.revalidate(); canvas.repaint()
    }

    /**
     * In story mode the segment strip counts only stories by the current owner. For example, in
     * the sequence A1, B1, A2 with A2 showing, the group is A1, A2, so there are 2 segments with
     * index 1 current. Avatar and name open the owner's profile. Outside story mode only the file
     * name is shown. The close button is always added.
     */
    private fun renderHeader() {
        header.removeAll(); val current = story
        if (current != null) {
            val group = storySequence.filter { it.owner.id == current.owner.id }.ifEmpty { listOf(current) }
            segments.count = group.size; segments.current = group.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
            header.add(segments, BorderLayout.NORTH)
            val identity = JPanel(BorderLayout(6, 0)).apply {
                isOpaque = false
                add(flatButton("", LiveAvatarIcon(36) {
                    AvatarIcon(current.owner.displayName, false, 36, controller.userAvatarImage(current.owner), current.owner.gender)
                }) { showUserProfileDialog(this@MediaViewerDialog, controller, current.owner) }.apply {
                    accessibleContext.accessibleName = "Профиль автора"
                }, BorderLayout.WEST)
                val raw = rawLabel(current.owner.displayName, 14, Color.WHITE, true).apply {
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    addMouseListener(object : MouseAdapter() { override fun mouseClicked(event: java.awt.event.MouseEvent) { if (SwingUtilities.isLeftMouseButton(event)) showUserProfileDialog(this@MediaViewerDialog, controller, current.owner) } })
                }
                add(raw, BorderLayout.CENTER)
            }
            header.add(identity, BorderLayout.CENTER)
        } else header.add(rawLabel(userFacingAttachmentName(attachment), 14, Color.WHITE, true), BorderLayout.CENTER)
        val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply { isOpaque = false }
        // The action is attached after construction because the menu needs the button itself as
        // its anchor.
        if (current != null) actions.add(flatButton("", LineIcon(Glyph.MORE, Color.WHITE, 19)) {}.apply {
            toolTipText = "Действия с историей"; accessibleContext.accessibleName = toolTipText; addActionListener { showOwnStoryActions(this, current) }
        })
        actions.add(flatButton("", LineIcon(Glyph.CLOSE, Color.WHITE, 19)) { dispose() }.apply { toolTipText = "Закрыть" })
        header.add(actions, BorderLayout.EAST); header.revalidate(); header.repaint()
    }
    /**
     * While a text field has focus, arrows and space belong to the text and not to navigation.
     */
    private fun editingComment() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner is JTextComponent
    /**
     * Installs a transparent glass-pane layer over the story. Its contains returns false while the
     * menu is open or over the overlay controls or the comment composer, so those components get
     * their own events. Elsewhere it only claims points inside the canvas. The press x is
     * recorded; on release a drag of 45 px or more goes forward when leftward and back when
     * rightward, and anything shorter toggles the controls. For example, dx -60 moves to the next
     * story and dx 30 toggles the controls.
     */
    private fun installStoryNavigation() {
        var pointX = 0
        val layer = object : JComponent() {
            override fun contains(x: Int, y: Int): Boolean {
                if (menuOpen || storyMediaOverlay?.controlsContain(this, x, y) == true || comments?.storyComposerContains(this, x, y) == true) return false
                return SwingUtilities.convertPoint(this, x, y, canvas).let(canvas::contains)
            }
        }
        layer.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) { pointX = e.x }
            override fun mouseReleased(e: java.awt.event.MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                val dx = e.x - pointX; val translated = SwingUtilities.convertPoint(layer, e.point, canvas)
                // A long horizontal drag switches stories, a short click toggles the controls.
                when { abs(dx) >= 45 -> moveStory(if (dx < 0) 1 else -1); else -> toggleStoryControls() }
            }
        })
        // The wheel over the story goes on to the column that holds it, which scrolls down to the
        // comments.
        layer.addMouseWheelListener { e -> canvas.dispatchEvent(SwingUtilities.convertMouseEvent(layer, e, canvas)) }
        // The glass pane receives events only while visible.
        glassPane = layer; layer.isVisible = true
        rootPane.registerKeyboardAction({ if (!editingComment()) moveStory(-1) }, KeyStroke.getKeyStroke("LEFT"), JComponent.WHEN_IN_FOCUSED_WINDOW)
        rootPane.registerKeyboardAction({ if (!editingComment()) moveStory(1) }, KeyStroke.getKeyStroke("RIGHT"), JComponent.WHEN_IN_FOCUSED_WINDOW)
        // Space flips the user pause and drops any comment pause, so a single press can resume.
        rootPane.registerKeyboardAction({ if (!editingComment()) { pausedByComments = false; pausedByUser = !pausedByUser; syncPause() } }, KeyStroke.getKeyStroke("SPACE"), JComponent.WHEN_IN_FOCUSED_WINDOW)
    }
    /**
     * menuOpen pauses the story until the popup hides or is cancelled. The owner's own stories get
     * add, edit text and delete. Other stories get only a report item, and it pauses through
     * pausedByComments.
     */
    private fun showOwnStoryActions(anchor: Component, story: PalStory) {
        val menu = JPopupMenu().apply { background = Color.WHITE; border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 12), BorderFactory.createEmptyBorder(5,5,5,5)) }
        menuOpen = true; syncPause(); menu.addPopupMenuListener(object : PopupMenuListener {
            override fun popupMenuWillBecomeVisible(event: PopupMenuEvent?) = Unit
            override fun popupMenuWillBecomeInvisible(event: PopupMenuEvent?) { menuOpen = false; syncPause() }
            override fun popupMenuCanceled(event: PopupMenuEvent?) { menuOpen = false; syncPause() }
        })
        if (story.mine) {
            menu.add(JMenuItem("Добавить", LineIcon(Glyph.PLUS, PalColors.BLUE, 19)).apply { font = palFont(13, true); addActionListener { showCreateStoryDialog(this@MediaViewerDialog, controller, story.vip) } })
            menu.add(JMenuItem("Написать текст на истории", LineIcon(Glyph.EDIT, PalColors.BLUE, 19)).apply { font = palFont(13, true); addActionListener {
                // The generation captured here ensures a save is applied only if the same story is
                // still showing.
                pausedByComments = true; syncPause(); val expected = generation
                // The editor starts from the story's current text overlays, converted to JSON.
                val initial = JSONArray().apply { story.displayTextOverlays().forEach { put(it.toStoryOverlayJson()) } }
                showCardTextOverlayEditor(this@MediaViewerDialog, "Текст на истории", listOf(JSONObject().put("kind", if (isVideoMedia(attachment)) "video" else "image").put("title", "История").put("textOverlays", initial)), initial,
                    "Сохранить", {}, true, { lastPreview ?: controller.attachmentPreviewImage(attachment) }) { _, overlays, save ->
                    controller.updateStoryTextOverlays(story, overlays) { updated, error -> if (updated != null && generation == expected && !disposed) { this@MediaViewerDialog.story = updated; storySequence = storySequence.map { if (it.id == updated.id) updated else it }; storyMediaOverlay?.overlays = updated.displayTextOverlays(); storyMediaOverlay?.caption?.setCaption(updated.caption) }; save(updated != null, error) }
                }
            } })
            // The story is deleted only after confirmation, and the dialog then closes.
            menu.add(JMenuItem("Удалить историю", LineIcon(Glyph.DELETE, PalColors.DANGER, 19)).apply { font = palFont(13, true); foreground = PalColors.DANGER; preferredSize = Dimension(226, 38); iconTextGap = 11; addActionListener { pausedByComments = true; syncPause(); if (confirmAction(this@MediaViewerDialog, "Удалить историю?", "История сразу исчезнет у всех пользователей ПалКонт.", true)) { controller.deleteStory(story); dispose() } } })
        } else menu.add(JMenuItem("Пожаловаться").apply { font = palFont(13); addActionListener { pausedByComments = true; syncPause(); showReportDialog(this@MediaViewerDialog, controller, "story", story.id, story.owner.displayName) } })
        // Makes each menu item opaque on the white menu background.
        menu.components.filterIsInstance<JMenuItem>().forEach { it.background = Color.WHITE; it.isOpaque = true }
        DesktopI18n.localize(menu)
        menu.show(anchor, 0, anchor.height + 2)
    }

    /**
     * Shows whatever preview the controller already has, which may be null, and takes its aspect
     * ratio. Images go to setImage. Video gets a player whose callbacks are bound to the current
     * generation. Progress fills the segment and marks the story viewed at the first positive
     * second, completion advances unless paused, a failure shows a message, and the video size
     * corrects the aspect. Audio gets a player with no poster and no callbacks.
     */
    private fun showInitialPreview() {
        val preview = controller.attachmentPreviewImage(attachment)
        lastPreview = preview
        preview?.let { storyMediaOverlay?.mediaAspect = it.width.toDouble() / it.height }
        if (isImageMedia(attachment)) setImage(preview)
        else if (isVideoMedia(attachment)) {
            val expected = generation
            playback = FxPlaybackPanel(video = true, poster = preview, storyMode = story != null, onProgress = { seconds, duration ->
                if (expected == generation && !disposed && duration > 0.0 && story != null) { segments.progress = (seconds / duration).toFloat().coerceIn(0f, 1f); segments.repaint(); if (!viewMarked && seconds > 0.0) { viewMarked = true; story?.let(controller::markStoryViewed) } }
            }, onCompleted = { if (expected == generation && story != null && !disposed) { storyFinished = true; if (!paused()) moveStory(1) } },
            onFailure = {
                if (expected == generation && !disposed && belongsToCurrentAccount()) showMediaFailure("Видео недоступно")
            }, onVideoSize = { width, height -> if (expected == generation && !disposed && height > 0) storyMediaOverlay?.mediaAspect = width.toDouble() / height })
            // The new player starts out matching the current pause state.
            canvas.add(playback!!, BorderLayout.CENTER); playback?.setStoryPaused(paused())
        } else if (attachment.isAudioMedia()) canvas.add(FxPlaybackPanel(video = false, poster = null).also { playback = it }, BorderLayout.CENTER)
    }
    /**
     * Leaves a decoded full image in place, and does nothing when the controller returns the same
     * preview instance as before.
     */
    private fun refreshPreview() {
        if (imageReady || disposed || !belongsToCurrentAccount()) return
        val preview = controller.attachmentPreviewImage(attachment) ?: return
        if (preview === lastPreview) return
        lastPreview = preview
        if (isImageMedia(attachment)) setImage(preview) else if (isVideoMedia(attachment)) playback?.setPoster(preview)
    }
    /**
     * Replaces the download ring with the message and the retry button, and shows the status row
     * even in story mode.
     */
    private fun showMediaFailure(message: String) {
        mediaProgress.isVisible = false
        status.text = message; status.isVisible = true; mediaRetry.isVisible = true; mediaStatus.isVisible = true
        storyMediaOverlay?.revalidate(); contentPane.revalidate(); contentPane.repaint()
    }
    /**
     * Outside story mode the status row stays visible with the message. In story mode it is hidden
     * again.
     */
    private fun clearMediaFailure(message: String?) {
        status.text = message; status.isVisible = story == null; mediaRetry.isVisible = false; mediaStatus.isVisible = story == null
        storyMediaOverlay?.revalidate(); contentPane.revalidate(); contentPane.repaint()
    }
    /**
     * Bumps generation so callbacks from the failed attempt are ignored, then resets the story
     * clock. Video and audio get a fresh player. Images keep their panel and only re-read the
     * preview. The file is then requested again.
     */
    private fun retryMedia() {
        if (disposed || !belongsToCurrentAccount()) return
        generation++
        imageWorker?.cancel(true)
        imageWorker = null
        imageReady = false
        elapsedNanos = 0L
        lastTick = System.nanoTime()
        storyFinished = false
        segments.progress = 0f
        segments.repaint()
        clearMediaFailure(story?.caption ?: "Подготовка предпросмотра…")
        mediaProgress.isVisible = isVideoMedia(attachment)
        if (!isImageMedia(attachment)) {
            playback?.disposePlayer()
            playback = null
            canvas.removeAll()
            showInitialPreview()
            canvas.revalidate()
            canvas.repaint()
        } else {
            refreshPreview()
        }
        val expected = generation
        controller.requestMediaFile(attachment) { file -> showFullMedia(file, expected) }
    }

    /**
     * Can be called from any thread and re-posts itself to the EDT. Stale, disposed or
     * foreign-account results are dropped. A null file shows a failure. Otherwise the status shows
     * the caption, or the file size outside story mode.
     */
    private fun showFullMedia(file: File?, expected: Int) {
        if (!SwingUtilities.isEventDispatchThread()) return SwingUtilities.invokeLater { showFullMedia(file, expected) }
        if (disposed || expected != generation || !belongsToCurrentAccount()) return
        mediaProgress.isVisible = false
        if (file == null) { showMediaFailure("Медиафайл временно недоступен"); return }
        clearMediaFailure(story?.caption ?: formatMediaFileSize(file.length()))
        if (isImageMedia(attachment)) {
            imageWorker?.cancel(true)
            // Decoding runs on a worker. Success marks the image ready, restarts the tick baseline
            // so load time is not counted, and marks the story viewed once.
            imageWorker = SwingWorkerImage(file) { image ->
                if (expected == generation && !disposed && belongsToCurrentAccount()) {
                    if (image != null) {
                        setImage(image)
                        imageReady = true
                        lastTick = System.nanoTime()
                        if (!viewMarked) {
                            viewMarked = true
                            story?.let(controller::markStoryViewed)
                        }
                    } else {
                        showMediaFailure("Не удалось открыть изображение")
                    }
                }
            }.also { it.execute() }
            // The QR scan starts at most once per dialog, because invitationWorker is never
            // cleared until dispose. The reader's callback throws for codes that don't parse as an
            // invitation, and any exception yields null.
            if (onInvitation != null && invitationWorker == null) {
                invitationWorker = object : SwingWorker<PalConversationInvitation?, Unit>() {
                    override fun doInBackground(): PalConversationInvitation? = try {
                        DesktopDeviceQrReader.read(file) { it.parsePalConversationInvitation()?.url ?: throw DeviceQrReadException("Other QR") }
                            .parsePalConversationInvitation()
                    } catch (e: Exception) {
                        null
                    }

                    override fun done() {
                        if (isCancelled || disposed || !belongsToCurrentAccount()) return
                        // The dialog closes before the invitation is handed on.
                        val invitation = runCatching { get() }.getOrNull() ?: return; dispose(); onInvitation.invoke(invitation)
                    }
                }.also { it.execute() }
            }
        } else playback?.bind(file, autoplay = story != null)
    }
    /**
     * With a captured fence, the current session must match it. Without one, the check holds only
     * while there is still no session.
     */
    private fun belongsToCurrentAccount(): Boolean = sessionFence?.matches(controller.session) ?: (controller.session == null)
    /**
     * Creates the fit panel on first use and updates it afterwards. A null image on update leaves
     * the shown one unchanged.
     */
    private fun setImage(image: BufferedImage?) {
        if (disposed || !belongsToCurrentAccount()) return
        image?.let { storyMediaOverlay?.mediaAspect = it.width.toDouble() / it.height }
        if (photo != null) { image?.let(photo!!::updateImage) } else { photo = FitImagePanel(image); canvas.add(photo!!, BorderLayout.CENTER); canvas.revalidate(); canvas.repaint() }
    }
    /**
     * Idempotent. It stops the timer and removes the toolkit-wide listener, which would otherwise
     * stay registered, then closes the subscription, cancels both workers and frees the player.
     */
    override fun dispose() {
        if (disposed) return; disposed = true; storyTimer.stop(); Toolkit.getDefaultToolkit().removeAWTEventListener(commentInteraction)
        subscription?.close(); subscription = null; imageWorker?.cancel(true); imageWorker = null
        invitationWorker?.cancel(true); invitationWorker = null; playback?.disposePlayer(); super.dispose()
    }
}
