/*
 * Shows the signed-in account's profile avatars as a wrapping grid of tiles, with a side column
 * that previews the selected tile and offers use and delete, and routes loading, upload, selection
 * and deletion through callback-based controller calls. Every request raises a generation counter
 * and keeps its value, so a callback is applied only if it is still the newest request, the panel
 * is not closed and the session token is unchanged. The loading and changing flags block
 * overlapping requests, and updateSelection turns them into enabled states for the controls. A
 * successful change always reloads the gallery, the constructor never calls load, and close
 * invalidates pending callbacks and drops the controller listener.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.filechooser.FileNameExtensionFilter

import drabenor.windows.model.PalAvatarGallery
import drabenor.windows.model.PalProfileAvatar
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

class ProfileAvatarGalleryPanel(
    private val controller: DesktopController,
    private val account: PalSession,
    private val closeDialog: () -> Unit,
) : JPanel(BorderLayout(18, 14)), AutoCloseable {
    /**
     * The list model is rebuilt on each successful load, with the default avatar at index 0 and
     * the custom avatars after it.
     */
    private val model = DefaultListModel<PalProfileAvatar>()
    private val tiles = JList(model)
    private val status = label("Загружаем ПалЛики…", 14, PalColors.MUTED)
    private val count = label("", 14, PalColors.MUTED)
    private val preview = ProfilePortraitPanel(controller, PalPublicProfile(account.user))
    private val title = rawLabel("", 15, PalColors.INK, true)
    /**
     * Holds the last successful load result and stays null until the first one, which keeps upload
     * disabled and leaves no active avatar to mark.
     */
    private var gallery: PalAvatarGallery? = null
    private var loading = false
    private var changing = false
    private var closed = false
    /**
     * Raised by load, mutate and close, so any callback carrying an older value fails valid and is
     * dropped.
     */
    private var generation = 0L

    /**
     * The chooser accepts only the listed image extensions, and nothing is sent unless the dialog
     * is approved.
     */
    private val upload = outlinedButton("Загрузить ПалЛик") {
        val chooser = JFileChooser().apply {
            dialogTitle = "Выберите изображение"
            fileFilter = FileNameExtensionFilter(
                "Изображения", "jpg", "jpeg", "png", "webp", "gif"
            )
            isAcceptAllFileFilterUsed = false
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            mutate { controller.uploadProfileAvatar(chooser.selectedFile, it) }
        }
    }

    private val use = primaryButton("Использовать") {
        // A selection whose id is null does nothing here.
        selected()?.id?.let { avatarId -> mutate { controller.selectProfileAvatar(avatarId, it) } }
    }

    private val delete = flatButton("Удалить", LineIcon(Glyph.DELETE, PalColors.DANGER, 18)) {
        // Deleting needs both a selection and a non-null id, then a confirmation, before the
        // request goes through mutate.
        val avatar = selected() ?: return@flatButton
        val avatarId = avatar.id ?: return@flatButton
        if (confirmAction(
                this,
                "Удалить ПалЛик?",
                "Фотография будет удалена из вашего профиля на всех устройствах."
            )
        ) {
            mutate { controller.deleteProfileAvatar(avatarId, it) }
        }
    }

    private val retry = flatButton("Обновить") { load() }
    private val subscription: AutoCloseable

    init {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(18, 20, 18, 20)
        // Each action button is fixed at 38 px high and padded 12 px wider, and its unbounded
        // maximum width lets the side column stretch it.
        listOf(upload, use, delete, retry).forEach {
            it.font = palFont(14)
            it.preferredSize = Dimension(it.preferredSize.width + 12, 38)
            it.minimumSize = Dimension(90, 38)
            it.maximumSize = Dimension(Int.MAX_VALUE, 38)
        }

        add(JPanel(BorderLayout(12, 0)).apply {
            isOpaque = false
            add(JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)).apply {
                isOpaque = false
                add(label("Мои ПалЛики", 22, PalColors.INK, true))
                add(count)
            }, BorderLayout.WEST)
            add(upload, BorderLayout.EAST)
        }, BorderLayout.NORTH)

        tiles.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // With HORIZONTAL_WRAP and visibleRowCount -1, the tiles fill each row as far as the
        // viewport width allows, and the disabled horizontal scrollbar makes them wrap downward.
        tiles.layoutOrientation = JList.HORIZONTAL_WRAP
        tiles.visibleRowCount = -1
        tiles.fixedCellWidth = 148
        tiles.fixedCellHeight = 178
        tiles.background = PalColors.SURFACE
        tiles.accessibleContext.accessibleName = "Галерея ПалЛиков"
        // A new tile panel is built on each paint, and the active tile is the one whose id equals
        // the gallery's activeAvatarId.
        tiles.cellRenderer = ListCellRenderer { _, avatar, _, isSelected, hasFocus ->
            val active = avatar.id == gallery?.activeAvatarId
            JPanel(BorderLayout(0, 5)).apply {
                background = if (isSelected) PalColors.SURFACE_BLUE else PalColors.SURFACE
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(
                        if (hasFocus) PalColors.BLUE else background,
                        2,
                        true
                    ),
                    BorderFactory.createEmptyBorder(7, 7, 7, 7)
                )
                add(
                    JLabel(
                        userAvatarIcon(
                            controller,
                            currentUser().copy(avatar = avatar),
                            112,
                            false
                        ),
                        SwingConstants.CENTER
                    ),
                    BorderLayout.CENTER
                )
                add(
                    JPanel(GridLayout(2, 1, 0, 2)).apply {
                        isOpaque = false
                        add(rawLabel(avatarName(avatar), 14).apply {
                            horizontalAlignment = SwingConstants.CENTER
                        })
                        add(label(if (active) "Сейчас в профиле" else "", 12, PalColors.BLUE).apply {
                            horizontalAlignment = SwingConstants.CENTER
                        })
                    },
                    BorderLayout.SOUTH
                )
            }
        }
        // Intermediate adjusting events are ignored, so the side column updates once per final
        // selection.
        tiles.addListSelectionListener { if (!it.valueIsAdjusting) updateSelection() }
        add(JScrollPane(tiles).apply {
            border = null
            viewport.background = PalColors.SURFACE
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 24
        }, BorderLayout.CENTER)

        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            preferredSize = Dimension(245, 0)
            listOf<JComponent>(preview, title, use, delete).forEach { it.alignmentX = CENTER_ALIGNMENT }
            title.horizontalAlignment = SwingConstants.CENTER
            add(preview)
            add(vGap(10))
            add(title)
            add(vGap(14))
            add(use)
            add(vGap(8))
            add(delete)
            add(Box.createVerticalGlue())
        }, BorderLayout.EAST)

        add(JPanel(BorderLayout(12, 0)).apply {
            isOpaque = false
            add(status, BorderLayout.CENTER)
            add(retry, BorderLayout.EAST)
        }, BorderLayout.SOUTH)

        // A different or missing session token closes the dialog, while other state changes
        // repaint the tiles and preview because their renderers read currentUser.
        subscription = controller.addListener { state ->
            if (state.session?.token != account.token) {
                closeDialog()
            } else {
                tiles.repaint()
                preview.repaint()
            }
        }
        // The model is still empty at this point, so use and upload start disabled and delete
        // starts hidden.
        updateSelection()
    }

    /**
     * Falls back to the account snapshot when the controller has no session or a different token.
     */
    private fun currentUser(): PalUser =
        controller.session?.takeIf { it.token == account.token }?.user ?: account.user

    private fun selected(): PalProfileAvatar? = tiles.selectedValue

    private fun avatarName(avatar: PalProfileAvatar): String =
        if (avatar.kind != "custom") "Стандартный" else avatar.name.ifBlank { "ПалЛик" }

    // A callback counts only if it belongs to the latest request and the same session is still active.
    private fun valid(expected: Long): Boolean =
        !closed && generation == expected && controller.session?.token == account.token

    fun load() {
        // A request is refused while another load or change is pending, or once the panel is
        // closed.
        if (loading || changing || closed) return
        loading = true
        generation++
        val expected = generation
        status.apply { text = "Загружаем ПалЛики…"; foreground = PalColors.MUTED }
        updateSelection()
        controller.profileAvatars { result, error ->
            if (!valid(expected)) return@profileAvatars
            // The flag is cleared only after validation, because a newer request owns the flags
            // while a stale callback runs.
            loading = false
            if (result != null) {
                gallery = result
                model.clear()
                model.addElement(result.defaultAvatar)
                // Keeps custom items with a non-blank id and drops repeated ids, keeping the
                // first. For example, items [A, B, A again, a non-custom one] give the model
                // [default, A, B].
                result.items
                    .filter { it.kind == "custom" && !it.id.isNullOrBlank() }
                    .distinctBy { it.id }
                    .forEach(model::addElement)
                // Selects the tile matching the active id, or the default at index 0 if no tile
                // matches.
                val activeIndex = (0 until model.size)
                    .firstOrNull { model[it].id == result.activeAvatarId }
                    ?: 0
                tiles.selectedIndex = activeIndex
                tiles.ensureIndexIsVisible(activeIndex)
                // The count and limit come from the result, not from the model size.
                count.text = "${result.count}/${result.limit}"
                status.text = "Выберите ПалЛик и нажмите «Использовать»"
            } else {
                // On failure the previous gallery and tiles stay in place.
                status.text = error ?: "Не удалось загрузить ПалЛики"
                status.foreground = PalColors.DANGER
            }
            updateSelection()
        }
    }

    private fun updateSelection() {
        val avatar = selected()
        val busy = loading || changing
        tiles.isEnabled = !busy
        use.isEnabled = !busy && avatar != null && avatar.id != gallery?.activeAvatarId
        // The delete button hides entirely for a tile whose id is null.
        delete.isEnabled = !busy && avatar?.id != null
        delete.isVisible = avatar?.id != null
        // Upload is allowed only below the limit, so 4/5 enables it and 5/5 or no loaded gallery
        // disables it.
        upload.isEnabled = !busy && (gallery?.let { it.count < it.limit } == true)
        retry.isEnabled = !busy
        title.text = avatar?.let(::avatarName).orEmpty()
        title.toolTipText = title.text
        // With no selection the preview keeps showing the last avatar it was given.
        if (avatar != null) preview.updateProfile(PalPublicProfile(currentUser().copy(avatar = avatar)))
    }

    /**
     * The action starts a controller request and hands it a completion callback taking a success
     * flag and an optional error message.
     */
    private fun mutate(action: ((Boolean, String?) -> Unit) -> Unit) {
        if (changing || loading || closed) return
        changing = true
        generation++
        val expected = generation
        status.apply { text = "Сохраняем ПалЛик…"; foreground = PalColors.MUTED }
        updateSelection()
        action { ok, error ->
            if (!valid(expected)) return@action
            changing = false
            if (ok) {
                // The changing flag is cleared first so that load passes its own guard and
                // refreshes the gallery and its active marker.
                load()
            } else {
                status.text = error ?: "Не удалось изменить ПалЛик"
                status.foreground = PalColors.DANGER
                updateSelection()
            }
        }
    }

    override fun close() {
        // Marking the panel closed and raising the generation turn every pending callback into a
        // no-op.
        closed = true
        generation++
        subscription.close()
    }
}
