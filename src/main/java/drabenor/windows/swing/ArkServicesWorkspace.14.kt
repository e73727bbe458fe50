package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalCardTextOverlay
import drabenor.windows.model.PalMediaItem
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * Returns null unless the signed-in user's id equals the item's owner id, so only the owner gets
 * this button. Otherwise it builds a flat button that opens the visibility dialog for the item and
 * shows the item's current visibility as its label.
 */
fun mediaVisibilityButton(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
    onUpdated: (PalMediaItem) -> Unit,
): JButton? {
    if (controller.session?.user?.id != item.ownerId) return null
    // Each click passes `current`, not `item`, to the dialog. After an update, the next dialog
    // therefore starts from the latest server copy.
    var current = item
    // The button is lateinit because render() and the click callback refer to it before flatButton
    // returns. render() must not run until the assignment below has happened.
    lateinit var button: JButton

    // render() reads `current` on every call, so after each update the label shows the new
    // visibility value.
    fun render() {
        button.text = current.visibility.toString()
    }

    button = flatButton {
        showMediaVisibilityAction(parent, controller, current) { updated ->
            current = updated
            // The caller is told first, and then the label is refreshed from the same updated
            // item.
            onUpdated(updated)
            render()
        }
    }
        .apply {
            // The component name includes the item id, so each media item's button gets its own
            // name.
            name = "mediaVisibility-${item.id}"
            horizontalAlignment = SwingConstants.CENTER
            margin = Insets(5, 5, 5, 5)
            isFocusPainted = true
        }

    // This sets the first label. Later changes come only through the update callback.
    render()

    return button
}

/**
 * The overlays are edited as a local working list. Add and Delete change only that list. Only Save
 * sends the whole list to the server, and the passed item changes only after the server confirms.
 */
fun showMediaTextOverlayAction(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
) {
    val dialog = secondaryDialog(
        parent,
        "Текст на карточке",
        650,
        620,
    )
    val combo = JComboBox<String>()
    val textField = JTextField()
    val xField = JTextField("0.08")
    val yField = JTextField("0.72")
    val colorField = JTextField("#FFFFFF")
    val fontField = JTextField("Segoe UI")
    val scaleField = JTextField("1.0")
    val message = label(
        "Координаты задаются от 0 до 1 относительно карточки.",
        11,
        PalColors.MUTED,
    )
    // This is a mutable copy, so `item.textOverlays` stays as it was until a save succeeds.
    val overlays = item.textOverlays.toMutableList()

    // Fills the combo with 1-based labels whose text is cut to 28 characters, so the third overlay
    // "Hello" becomes "3. Hello". `selected` is clamped into range: with 2 entries, rebuild(5)
    // selects index 1. When the list is empty, no index is set.
    fun rebuild(selected: Int = 0) {
        combo.removeAllItems()
        overlays.forEachIndexed { index, overlay ->
            combo.addItem("${index + 1}. ${overlay.text.take(28)}")
        }
        if (combo.itemCount > 0) combo.selectedIndex = selected.coerceIn(0, combo.itemCount - 1)
    }

    fun loadFields() {
        // When nothing is selected, for example when there are no overlays, the fields keep their
        // earlier contents, such as the defaults 0.08 and 0.72.
        if (combo.selectedIndex !in overlays.indices) return
        val overlay = overlays[combo.selectedIndex]
        textField.text = overlay.text
        xField.text = overlay.xFraction.toString()
        yField.text = overlay.yFraction.toString()
        colorField.text = overlay.color
        fontField.text = overlay.fontFamily
        scaleField.text = overlay.fontScale.toString()
    }

    // Writes the fields back into the selected overlay. Numbers that fail to parse keep the old
    // value: an X of "abc" leaves xFraction unchanged. Color and font are trimmed and taken as
    // typed, but the text is not trimmed. Values outside 0–1 are not rejected.
    fun storeFields() {
        val index = combo.selectedIndex
        if (index !in overlays.indices) return
        val overlay = overlays[index]
        overlays[index] = overlay.copy(
            text = textField.text,
            xFraction = xField.text.trim().toDoubleOrNull() ?: overlay.xFraction,
            yFraction = yField.text.trim().toDoubleOrNull() ?: overlay.yFraction,
            color = colorField.text.trim(),
            fontFamily = fontField.text.trim(),
            fontScale = scaleField.text.trim().toDoubleOrNull() ?: overlay.fontScale,
        )
    }

    // Choosing another entry loads its values into the fields. storeFields runs only when Save is
    // pressed, and it writes only to the entry selected at that moment.
    combo.addActionListener { if (combo.selectedIndex >= 0) loadFields() }
    // Fills the combo with the starting overlays and shows the first one's values, if there is
    // one.
    rebuild()
    loadFields()

    val form = JPanel(GridLayout(0, 2, 8, 8)).apply {
        isOpaque = false
        add(label("Текст", 11, PalColors.MUTED, true))
        add(textField)
        add(label("X (0–1)", 11, PalColors.MUTED, true))
        add(xField)
        add(label("Y (0–1)", 11, PalColors.MUTED, true))
        add(yField)
        add(label("Цвет", 11, PalColors.MUTED, true))
        add(colorField)
        add(label("Шрифт", 11, PalColors.MUTED, true))
        add(fontField)
        add(label("Масштаб", 11, PalColors.MUTED, true))
        add(scaleField)
    }
    // `save` is lateinit so that the response callback can reach the button it belongs to.
    lateinit var save: JButton
    save = primaryButton("Сохранить надписи") {
        storeFields()
        // The callback checks `call.isCurrent` on this same handle, so replies to requests that
        // are no longer current are dropped.
        lateinit var call: ArkCall
        // The request sends the full overlay list, converted with toServerJson, together with a
        // schema version number. The server list is replaced as a whole rather than patched.
        call = controller.arkObject(
            "/api/v1/me/media/${item.id}/text-overlays",
            "PUT",
            JSONObject()
                .put("overlays", JSONArray(overlays.map { it.toServerJson() }))
                .put("schemaVersion", 2),
        ) { response, error ->
            SwingUtilities.invokeLater {
                if (!call.isCurrent) return@invokeLater
                save.isEnabled = true
                // On failure the dialog stays open and shows the server error, or a fixed fallback
                // text, so the user can try again.
                if (response == null) {
                    message.text = error ?: "Не удалось сохранить текст."
                    return@invokeLater
                }
                // The server's item replaces the controller's copy, and its presentation data is
                // copied into the passed item, so callers holding `item` see the saved overlays.
                // Only after that does the dialog close.
                val updated = PalMediaItem.fromServer(response.optJSONObject("item"))
                controller.replaceMediaItem(updated)
                item.copyPresentationFrom(updated)
                dialog.dispose()
            }
        }
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
    }

    dialog.body.add(
        JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(combo, BorderLayout.CENTER)
            add(
                JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
                    isOpaque = false
                    add(
                        outlinedButton("Добавить") {
                            // A new overlay uses the same position as the default X and Y fields.
                            // It is appended and then selected, and its values are loaded.
                            overlays += PalCardTextOverlay(
                                text = "Новая надпись",
                                xFraction = 0.08,
                                yFraction = 0.72,
                            )
                            rebuild(overlays.lastIndex)
                            loadFields()
                        },
                    )
                    add(
                        outlinedButton("Удалить") {
                            // Deleting selects the previous entry. Deleting index 0 keeps index 0,
                            // which is now the next overlay. With no selection the index is -1,
                            // nothing is removed, and rebuild gets (−1−1).coerceAtLeast(0) = 0.
                            val index = combo.selectedIndex
                            if (index in overlays.indices) overlays.removeAt(index)
                            rebuild((index - 1).coerceAtLeast(0))
                            loadFields()
                        },
                    )
                },
                BorderLayout.EAST,
            )
        },
    )
    dialog.body.add(vGap(14))
    dialog.body.add(form)
    dialog.body.add(vGap(12))
    dialog.body.add(message)
    dialog.body.add(Box.createVerticalGlue())
    dialog.body.add(save)
    dialog.open()
}

/**
 * The dialog is built only after the playlist list arrives. A failed load shows an app error and
 * no dialog. When `mediaId` is given, clicking a row adds that media to the playlist; otherwise
 * every row is disabled. After a successful create or add, the dialog closes and this function
 * calls itself again with the same `mediaId` to show fresh counts.
 */
fun showMediaPlaylistsAction(
    parent: Component,
    controller: DesktopController,
    mediaId: String? = null,
) {
    controller.arkObject("/api/v1/me/media-playlists") { response, error ->
        SwingUtilities.invokeLater {
            if (response == null) {
                appError(parent, error ?: "Не удалось загрузить плейлисты.")
                return@invokeLater
            }
            val dialog = secondaryDialog(
                parent,
                "Плейлисты",
                520,
                760,
            )
            val message = label("", 11, PalColors.MUTED)

            // Creates an empty playlist with SELF visibility. Errors are shown in the message
            // label and the dialog stays open.
            fun addPlaylist() {
                lateinit var call: ArkCall
                call = controller.arkObject(
                    "/api/v1/me/media-playlists",
                    "POST",
                    JSONObject()
                        .put("title", "Новый плейлист")
                        .put("mediaIds", JSONArray())
                        .put("visibility", "SELF"),
                ) { created, createError ->
                    SwingUtilities.invokeLater {
                        if (!call.isCurrent) return@invokeLater
                        if (created == null) {
                            message.text = createError ?: "Не удалось создать плейлист."
                            return@invokeLater
                        }
                        dialog.dispose()
                        showMediaPlaylistsAction(parent, controller, mediaId)
                    }
                }
            }

            // A missing `items` array is treated as empty, which shows the placeholder text.
            val items = response.optJSONArray("items") ?: JSONArray()
            dialog.body.add(
                primaryButton("Создать плейлист") {
                    addPlaylist()
                }.apply {
                    maximumSize = Dimension(Int.MAX_VALUE, 42)
                },
            )
            dialog.body.add(vGap(12))
            dialog.body.add(message)
            dialog.body.add(vGap(4))

            if (items.length() == 0) {
                dialog.body.add(
                    label(
                        "Плейлистов пока нет. Создайте первый список воспроизведения.",
                        11,
                        PalColors.MUTED,
                    ),
                )
            } else {
                for (index in 0 until items.length()) {
                    // Entries that are not JSON objects are skipped, so the rows shown can be
                    // fewer than `items.length()`.
                    val playlist = items.optJSONObject(index) ?: continue
                    val mediaIds = playlist.optJSONArray("mediaIds") ?: JSONArray()
                    // Each row has its own `call`, so a row's callback checks only that row's
                    // latest request.
                    lateinit var call: ArkCall
                    val row = actionRow(
                        "${playlist.optString("title", "Плейлист")} · ${mediaIds.length()} публикаций",
                        Glyph.MEDIA,
                    ) {
                        // The PUT replaces the playlist's media list with
                        // MediaPlaylist.uniqueMediaIds built from the existing ids and `mediaId`.
                        // It resends the playlist's own visibility, or SELF when that is missing.
                        call = controller.arkObject(
                            "/api/v1/me/media-playlists/${playlist.optString("id")}/media",
                            "PUT",
                            JSONObject()
                                .put("mediaIds", JSONArray(MediaPlaylist.uniqueMediaIds(mediaIds, mediaId)))
                                .put("visibility", playlist.optString("visibility", "SELF")),
                        ) { _, saveError ->
                            SwingUtilities.invokeLater {
                                if (!call.isCurrent) return@invokeLater
                                // Only the error decides the outcome. The response body is not
                                // read.
                                if (saveError != null) {
                                    message.text = saveError
                                } else {
                                    dialog.dispose()
                                    showMediaPlaylistsAction(parent, controller, mediaId)
                                }
                            }
                        }
                    }
                    // Rows stay visible but cannot be clicked when there is no media to add.
                    row.isEnabled = !mediaId.isNullOrBlank()
                    dialog.body.add(row)
                }
            }
            dialog.open()
        }
    }
}

/**
 * A small hub dialog with three rows. Each row opens its manager with this dialog's window as
 * parent, so the sub-dialogs stack above it.
 */
fun showProfileAssetsAction(parent: Component, controller: DesktopController) {
    val dialog = secondaryDialog(
        parent,
        "Оформление профиля",
        500,
        330,
    )
    dialog.content.add(
        actionRow("Мои ПалЛики", Glyph.PERSON) {
            showProfileAvatarGallery(dialog.dialog, controller)
        },
    )
    dialog.content.add(
        actionRow("Мои эмодзи", Glyph.SMILE) {
            showCustomEmojiManager(dialog.dialog, controller)
        },
    )
    dialog.content.add(
        actionRow("Фоны сообщений", Glyph.MEDIA) {
            showMessageBackgroundManager(dialog.dialog, controller)
        },
    )
    dialog.open()
}

/**
 * Emoji and message backgrounds share one dialog, chosen by the asset kind.
 */
private fun showCustomEmojiManager(parent: Component, controller: DesktopController) {
    showAppearanceAssetsDialog(parent, controller, AppearanceAssetKind.EMOJI)
}

private fun showMessageBackgroundManager(parent: Component, controller: DesktopController) {
    showAppearanceAssetsDialog(parent, controller, AppearanceAssetKind.BACKGROUND)
}

/**
 * Opens a reader for one blog and its feed. If workspaceReader returns null, nothing is shown. A
 * controller listener keeps the dialog in step with navigation, and closing the dialog releases
 * both the feed and the listener.
 */
fun showPublicBlogMaterialsDialog(
    parent: Component,
    controller: DesktopController,
    blog: PalBlog,
) {
    val dialog = workspaceReader(parent, controller, blog.title, compactPrimaryHeader = true) ?: return
    val feed = PublicBlogFeedPanel(controller, blog)
    val header = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        add(rawLabel(blog.title, 24, PalColors.INK, true))
        if (blog.ownerId.isNotBlank()) {
            add(PaidTrendBadge(controller, "profile", blog.ownerId))
        }
    }
    dialog.body.add(header)
    dialog.body.add(vGap(8))
    dialog.body.add(ContentBodyText(blog.description))
    dialog.body.add(vGap(16))
    dialog.body.add(feed)
    // With no session the fence is null. Then `fence?.accepts(...) == false` is never true, so
    // every snapshot is processed.
    val fence = controller.session?.let(DesktopSessionFence::capture)
    val listener = controller.addListener { snapshot ->
        if (fence?.accepts(snapshot) == false) return@addListener
        val page = snapshot.body.optJSONObject("page") ?: return@addListener
        // Leaving the blog route closes the reader.
        if (page.optString("route") != "profile-blog") {
            dialog.dispose()
            return@addListener
        }
        val openedId = page.optJSONObject("state")
            ?.optJSONObject("blog")
            ?.optString("id")
            .orEmpty()
        // A blank id keeps the dialog open. A different id closes it: route profile-blog with id
        // "b2" while the feed shows "b1" disposes the dialog. The same id only refreshes the
        // title.
        if (openedId.isNotBlank() && openedId != feed.blog.id) {
            dialog.dispose()
        } else {
            dialog.titleLabel.text = snapshot.body.optString("title", feed.blog.title)
        }
    }
    // The feed and the listener live only as long as the dialog, and both are closed here.
    dialog.onClose {
        feed.close()
        listener.close()
    }
    // The feed starts loading only after the dialog is visible.
    dialog.openAfterShown {
        feed.load()
    }
}

/**
 * Opens a reader for a single blog material, with an optional comment thread and an optional
 * close-friends card below it. render() can run again from the media popup. The listener closes
 * the reader when navigation leaves the material route.
 */
fun showPublicBlogMaterialReader(
    parent: Component,
    controller: DesktopController,
    blog: PalBlog,
    material: JSONObject,
    afterChanged: () -> Unit,
) {
    val dialog = workspaceReader(
        parent,
        controller,
        material.blogMaterialTitle(),
    ) ?: return
    val fence = controller.session?.let(DesktopSessionFence::capture)
    val sourceContent = ScrollableColumn().apply {
        name = "blogReaderPublication"
    }
    val contentHost = JPanel(BorderLayout())
        .apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(18, 24, 18, 24)
        }
    dialog.content.add(contentHost, BorderLayout.CENTER)
    // These variables outlive single renders. They let render() keep the thread widgets while the
    // same material is shown again.
    var comments: ArkCommentThreadPanel? = null
    var galleryPalsCard: PalPalsThreadCard? = null
    var threadPayload: JSONObject? = null
    // Bumped on every render and on close so late results can tell they are stale.
    var generation = 0L

    // Each call clears both panels and rebuilds the publication view from `current`.
    fun render(current: JSONObject) {
        generation += 1
        contentHost.removeAll()
        sourceContent.removeAll()
        sourceContent.add(
            current.toReaderComponent(
                controller,
                current.optJSONArray("assets") ?: current.optJSONArray("resources") ?: JSONArray(),
                afterChanged,
            ) {
                // The popup's callback renders the original `material` again, not `current`.
                showBlogMediaMorePopup(dialog.component, controller, current, blog) {
                    render(material)
                }
            }.apply {
                alignmentX = Component.LEFT_ALIGNMENT
                border = BorderFactory.createEmptyBorder(0, 0, 16, 0)
            },
        )
        contentHost.add(sourceContent, BorderLayout.NORTH)
        // Thread widgets are rebuilt only when another material is shown.
        if (threadPayload?.optString("id") != current.optString("id")) {
            threadPayload = current
            // The type is upper-cased before the check, so "post" matches. Types outside this set
            // get no comment panel.
            val supported = setOf("POST", "BOARD", "ROUTE", "GROUP", "CARD", "VIDEO", "PHOTO", "AUDIO", "STICKER", "POLL", "EVENT")
            comments = if (current.optString("type").uppercase() in supported) {
                ArkCommentThreadPanel(controller, "blog", current.optString("id"))
                    .apply { isOpaque = false }
            } else {
                null
            }
            // Only the previous close-friends card is closed before it is replaced. The comment
            // panel is just replaced.
            galleryPalsCard?.close()
            // The card appears only for a gallery, or an item with a collection id, whose
            // visibility is CLOSE_FRIENDS. It reads comments from the feed item path and writes to
            // the owner's pals path.
            galleryPalsCard = if ((current.optString("type").equals("GALLERY", ignoreCase = true) ||
                    current.optString("collectionId").isNotBlank()) &&
                current.optString("visibility").equals("CLOSE_FRIENDS", ignoreCase = true)
            ) {
                PalPalsThreadCard(
                    controller = controller,
                    itemId = current.optString("id"),
                    readPath = "/api/v1/feed/items/${current.optString("id")}/comments",
                    writePath = "/api/v1/me/feed/items/${current.optString("id")}/pals",
                ).apply { isOpaque = false }
            } else {
                null
            }
        }
        // Layout slots: the publication goes north, comments in the center, and the close-friends
        // card south. Empty slots stay unused.
        comments?.let { contentHost.add(it, BorderLayout.CENTER) }
        galleryPalsCard?.let { contentHost.add(it, BorderLayout.SOUTH) }
        contentHost.revalidate()
        contentHost.repaint()
    }

    render(material)
    val listener = controller.addListener { snapshot ->
        if (fence?.accepts(snapshot) == false) return@addListener
        val page = snapshot.body.optJSONObject("page") ?: return@addListener
        val materialId = page.optJSONObject("state")
            ?.optJSONObject("material")
            ?.optString("id")
            .orEmpty()
        // Unlike the blog reader, this does not compare the id with the shown material. Any
        // non-blank material id on the right route keeps the dialog open.
        if (page.optString("route") != "profile-blog-material" || materialId.isBlank()) {
            dialog.dispose()
        } else {
            // If the snapshot has no title, the current title is kept.
            dialog.titleLabel.text = snapshot.body.optString("title", dialog.titleLabel.text)
            contentHost.revalidate()
        }
    }
    // Closing bumps `generation`, so late results are seen as stale. It then closes the card and
    // the listener.
    dialog.onClose {
        generation += 1
        galleryPalsCard?.close()
        listener.close()
    }
    // Only the comment panel present when the dialog is first shown is loaded here.
    dialog.openAfterShown {
        comments?.load()
    }
}
