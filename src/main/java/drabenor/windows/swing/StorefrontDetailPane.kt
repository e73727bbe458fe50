/*
 * Shows the store section of the desktop window. It rebuilds its header and body from a
 * DesktopSnapshot pushed in through render, together with a selection key. A string fingerprint of
 * the snapshot fields that the UI reads decides whether a call rebuilds everything or only
 * repaints for new images. Tab clicks, category chips and favorite buttons change local state
 * (mode, category, favorites), clear the fingerprint and render the cached snapshot again. The two
 * marketplace modes swap the scrolling body for a separate MarketplacePanel. User actions such as
 * loading details, cart edits, checkout and payment are handed to the DesktopController.
 * RoundedSurfacePanel supplies the rounded backgrounds used by the cart, order and status cards.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import drabenor.windows.data.StoreFavorites
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.uiText
import drabenor.windows.model.overlaysFor
import drabenor.windows.model.presentationAssets
import drabenor.windows.model.tileImageUrl
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreCartLine
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

/**
 * Keeps the last snapshot and key so that local interactions can rebuild without a new snapshot.
 * Favorites default to a fresh StoreFavorites when none is injected.
 */
internal class StorefrontDetailPane(
    private val controller: DesktopController,
    private val favorites: StoreFavorites = StoreFavorites()
) : JPanel(BorderLayout()) {
    /**
     * MARKETPLACE_OWN has no tab of its own. It is reached through the OWNED tab while
     * marketplaceSelected is true, and the tab bar shows it as OWNED.
     */
    private enum class Mode { OWNED, CATALOG, MARKETPLACE, MARKETPLACE_OWN, FAVORITES, CART, ORDERS }

    /**
     * The header is cleared and refilled on every full rebuild. The body is the vertical box that
     * every non-marketplace section fills.
     */
    private val header = JPanel(BorderLayout()); private val body = StorefrontScrollablePanel()
    /**
     * The snapshot stays null until the first render, so re-render callbacks guarded by
     * snapshot?.let do nothing before then.
     */
    private val bodyScroll = scrollPane(body); private var snapshot: DesktopSnapshot? = null
    /**
     * The key passed to the current render, reused by every local re-render.
     */
    private var selectedKey = ""
    /**
     * The previous render's key, compared with the new one so that a repeated render of the same
     * store keeps the chosen section.
     */
    private var lastSelectedKey = ""
    /**
     * An empty string is the value the "Все" chip sets, and it is also what account or selection
     * changes reset to.
     */
    private var selectedCategory = "";
    private var mode = Mode.CATALOG
    /**
     * Records whether the user last chose the marketplace side. This decides where the OWNED tab
     * leads and which label it shows. FAVORITES, CART and ORDERS leave it unchanged.
     */
    private var marketplaceSelected = false
    /**
     * Tab values are Mode names. For example, after MARKETPLACE is chosen marketplaceSelected is
     * true, so a click on OWNED yields MARKETPLACE_OWN instead of OWNED.
     */
    val navigation = TopSectionNavigation { value ->
        val newMode = if (value == "OWNED" && marketplaceSelected) Mode.MARKETPLACE_OWN else Mode.valueOf(value)
        switchMode(newMode)
    }
    /**
     * Starts empty. Any built fingerprint contains separators and is never empty, so the first
     * render always rebuilds.
     */
    private var fingerprint = ""
    /**
     * The column count the catalog grid was last built with. Zero means none was measured yet, and
     * renderCatalog then computes and stores one.
     */
    private var catalogColumnCount = 0
    /**
     * The count measured by the latest resize event. It takes effect only when the timer fires.
     */
    private var pendingCatalogColumnCount = 0
    /**
     * A single-shot timer. Each resize event restarts it, so a burst of events leads to one check
     * 120 ms after the last one. Only a real change of column count clears the fingerprint and
     * rebuilds.
     */
    private val catalogResizeTimer = Timer(120) {
        val nextColumns = pendingCatalogColumnCount
        if (nextColumns > 0 && nextColumns != catalogColumnCount) {
            catalogColumnCount = nextColumns
            fingerprint = ""
            snapshot?.let { render(it, selectedKey) }
        }
    }.apply { isRepeats = false }
    /**
     * Updated on every full rebuild, so the repaint-only path runs once per media revision that
     * arrives after a rebuild.
     */
    private var lastMediaRevision = -1L
    /**
     * The session user id seen by the previous render. When it changes, render resets the section,
     * the category and the marketplace panel.
     */
    private var accountId: String? = null
    /**
     * While a marketplace mode is shown, this panel occupies the center instead of bodyScroll. It
     * is null otherwise.
     */
    private var marketplace: MarketplacePanel? = null

    init {
        background = PalColors.BACKGROUND; header.background = PalColors.SURFACE
        header.border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
            BorderFactory.createEmptyBorder(11, 20, 10, 18)
        )
        // The body is transparent so the viewport background set next shows through. BoxLayout on
        // Y stacks the section blocks, which is why they set LEFT_ALIGNMENT and capped maximum
        // heights.
        body.isOpaque = false; body.layout = BoxLayout(body, BoxLayout.Y_AXIS)
        body.border = BorderFactory.createEmptyBorder(18, 24, 30, 24); bodyScroll.viewport.background = PalColors.BACKGROUND
        add(header, BorderLayout.NORTH); add(bodyScroll, BorderLayout.CENTER)
        // Каталог перестраивается только при смене числа колонок;
        // серия событий ресайза схлопывается таймером.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) {
                // Before the first layout the viewport extent can be 0, so the pane's own width is
                // used instead.
                val available = bodyScroll.viewport.extentSize.width.takeIf { it > 0 } ?: width
                val nextColumns = storefrontColumns(available)
                // An unchanged count leaves the timer alone, so plain resizes within one column
                // range cause no rebuild.
                if (nextColumns == catalogColumnCount) return
                pendingCatalogColumnCount = nextColumns
                catalogResizeTimer.restart()
            }
        })
    }

    /**
     * This is the single entry point for showing data. It resets state on account or selection
     * change and drops a marketplace panel that belongs to another account. It then compares the
     * fingerprint and either only repaints images or rebuilds the header and the active section.
     */
    fun render(value: DesktopSnapshot, key: String) {
        val ownerId = value.session?.user?.id
        // A different user, including a switch to or from null, must not inherit the previous
        // user's section or filter. Clearing the fingerprint guarantees a rebuild.
        if (accountId != ownerId) {
            accountId = ownerId
            mode = Mode.CATALOG
            marketplaceSelected = false
            selectedCategory = ""
            fingerprint = ""
        }
        snapshot = value
        selectedKey = key
        // A blank lastSelectedKey means this is the first render, so no reset happens then.
        // Selecting a different store returns to the catalog with all categories.
        if (lastSelectedKey.isNotBlank() && lastSelectedKey != key) {
            mode = Mode.CATALOG
            marketplaceSelected = false
            selectedCategory = ""
        }
        lastSelectedKey = key
        // A marketplace panel opened for an earlier account is detached and closed here, so that
        // the mode check below creates a new one.
        marketplace?.takeIf { !it.belongsToCurrentAccount() }?.let {
            remove(it)
            it.close()
            marketplace = null
            fingerprint = ""
        }
        // Resolved before the fingerprint because its hash is part of it.
        val store = selectedStore(value, key)
        // The fingerprint covers everything the rebuilt body reads: key, mode, category, store,
        // account tier, own store, cart, delivery date and time, orders and the loading and
        // failure flags. mediaRevision is left out on purpose, so a new image revision only
        // repaints and never rebuilds. Clearing fingerprint to "" is how the other methods force a
        // full rebuild.
        val next = buildString {
            append(key).append('/').append(mode).append('/').append(selectedCategory).append('/').append(store?.hashCode())
            append('/').append(value.session?.user?.accountTier).append('/').append(value.stores.firstOrNull { it.isOwner }?.hashCode())
            append('/').append(value.storeCart.hashCode()).append('/').append(value.storeOrders.hashCode())
            append('/').append(value.storeCartDeliveryDate).append('/').append(value.storeCartDeliveryTime)
            append('/').append(value.storeOrdersLoading).append('/').append(value.storeOrderSubmitting)
            append('/').append(value.loadingStoreId).append('/').append(value.loadedStoreDetailIds.hashCode())
            append('/').append(value.failedStoreDetailIds.hashCode())
        }
        // Equal fingerprints mean no rebuild. The header, the body and the marketplace are asked
        // to redraw only when the media revision moved.
        if (next == fingerprint) {
            // Данные не изменились: при новой ревизии медиа только перерисовываем.
            if (lastMediaRevision != value.mediaRevision) {
                lastMediaRevision = value.mediaRevision
                header.repaint(); body.repaint()
                marketplace?.refreshImages()
            }
            return
        }
        // Both values are stored before building, so a render with identical data that follows
        // returns early.
        fingerprint = next; lastMediaRevision = value.mediaRevision
        rebuildHeader(value, store)
        // Marketplace modes bypass the body entirely. The header is still rebuilt so the tabs and
        // title follow the mode.
        if (mode == Mode.MARKETPLACE || mode == Mode.MARKETPLACE_OWN) {
            val mine = mode == Mode.MARKETPLACE_OWN
            // Comparing with a nullable panel covers the first entry too: with no panel, null !=
            // mine is true and a panel is created. Switching between the two marketplace modes
            // replaces the panel because its mine flag differs.
            if (marketplace?.mine != mine) {
                marketplace?.let { remove(it); it.close() }
                // BorderLayout CENTER can hold only one component, so bodyScroll is removed before
                // the marketplace panel is added.
                remove(bodyScroll)
                marketplace = MarketplacePanel(controller, mine).also { add(it, BorderLayout.CENTER); it.load() }
            }
            // Returns before body.removeAll, so the hidden catalog body keeps its last content.
            revalidate(); repaint(); return
        }
        // Leaving marketplace mode closes the panel, and bodyScroll is put back only if it was
        // detached.
        marketplace?.let { remove(it); it.close() }; marketplace = null
        if (bodyScroll.parent != this) add(bodyScroll, BorderLayout.CENTER)
        body.removeAll()
        // Each render* method only appends to the emptied body. The marketplace branch is
        // unreachable here because of the early return above.
        when (mode) { Mode.OWNED -> renderOwned(value); Mode.CATALOG -> renderCatalog(value, store); Mode.FAVORITES -> renderFavorites(value); Mode.CART -> renderCart(value); Mode.ORDERS -> renderOrders(value); Mode.MARKETPLACE, Mode.MARKETPLACE_OWN -> Unit }
        body.revalidate(); body.repaint()
    }

    /**
     * Example: a key of "store:12" selects the store with id 12. A key with no matching store
     * falls back to the store of the first cart line, then to the first store in the list. The
     * result is null only when that list is empty.
     */
    private fun selectedStore(value: DesktopSnapshot, key: String): PalStore? {
        val id = key.removePrefix("store:").toIntOrNull()
        return value.stores.firstOrNull { it.id == id } ?: value.storeCart.firstOrNull()?.let { line ->
            value.stores.firstOrNull { it.id == line.storeId }
        } ?: value.stores.firstOrNull()
    }

    /**
     * Rebuilds the identity row, the action buttons and the tab strip for the current mode.
     * Marketplace modes show no store, so the logo, favorite and chat buttons are omitted there.
     */
    private fun rebuildHeader(value: DesktopSnapshot, store: PalStore?) {
        val ownerId = value.session?.user?.id
        header.removeAll()
        val marketMode = mode == Mode.MARKETPLACE || mode == Mode.MARKETPLACE_OWN
        // The OWNED mode prefers the user's own store and falls back to the selected store if none
        // is owned.
        val displayed = when { marketMode -> null; mode == Mode.OWNED -> value.stores.firstOrNull { it.isOwner } ?: store; else -> store }
        val row = JPanel(BorderLayout()); row.isOpaque = false
        val identity = JPanel(BorderLayout(11, 0)); identity.isOpaque = false
        if (displayed != null) {
            identity.add(StoreRemoteImagePanel(controller, "store-logo-${displayed.id}", displayed.logoUrl, Glyph.STORE, parseHex(displayed.brandColor), cornerRadius = 18).apply { preferredSize = Dimension(48, 48); minimumSize = preferredSize; maximumSize = preferredSize }, BorderLayout.WEST)
        }
        val identityText = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        identityText.add(boundLabel(17, PalColors.INK, true) { if (marketMode) uiText("Барахолка") else displayed?.name ?: uiText("Магазины ПалКонт") })
        identityText.add(vGap(2))
        identityText.add(boundLabel(13, PalColors.MUTED) {
            when (mode) {
                Mode.OWNED -> displayed?.description?.ifBlank { uiText("Управление собственной витриной") } ?: uiText("Собственный магазин и ККЦ")
                Mode.CATALOG -> displayed?.description?.ifBlank { uiText("Витрина товаров и услуг") } ?: uiText("Выберите магазин слева")
                Mode.FAVORITES -> uiText("Сохранённые магазины")
                Mode.CART -> uiText("Заказ сохраняется на этом устройстве до оформления")
                Mode.ORDERS -> uiText("Ваши заказы и статусы оплаты")
                Mode.MARKETPLACE -> uiText("Товары и услуги от пользователей ПалКонт")
                Mode.MARKETPLACE_OWN -> uiText("Ваши товары и услуги")
            }
        }.apply { maximumSize = Dimension(610, 22) })
        identity.add(identityText, BorderLayout.CENTER); row.add(identity, BorderLayout.CENTER)
        val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 2)); actions.isOpaque = false
        if (displayed != null) {
            // Computed once per rebuild. The button therefore toggles to the opposite of the state
            // shown when it was built, and the rebuild on success refreshes it.
            val favored = favorites.items(ownerId).any { it.id == displayed.id }
            actions.add(flatButton("", LineIcon(Glyph.BOOKMARK, if (favored) PalColors.BLUE else PalColors.MUTED, 22)) {
                // Skips the click if the signed-in user changed after this header was built, so a
                // favorite is never written under another account.
                if (controller.session?.user?.id != ownerId) return@flatButton
                // A successful write clears the fingerprint because favorites are not part of it.
                // Without that, the re-render would return early and the icon would not change.
                runCatching { favorites.set(ownerId, displayed, !favored) }.onSuccess { fingerprint = ""; snapshot?.let { render(it, selectedKey) } }
                    .onFailure { controller.showNotice("Не удалось сохранить избранное. Повторите попытку") }
            }.apply { preferredSize = Dimension(38, 38); isEnabled = ownerId != null; toolTipText = if (favored) "Убрать магазин из избранного" else "Добавить магазин в избранное"; accessibleContext.accessibleName = toolTipText })
            actions.add(flatButton("", LineIcon(Glyph.CHAT, PalColors.BLUE, 20)) { controller.openStoreDiscussion(displayed) }.apply { preferredSize = Dimension(36, 36); toolTipText = "Чат магазина" })
        }
        // Shown in every non-marketplace mode, whether or not the user owns a store.
        if (!marketMode) actions.add(flatButton("", LineIcon(Glyph.SETTINGS, PalColors.MUTED, 20)) { showOwnStoreProfileAction(this, controller) }.apply { preferredSize = Dimension(36, 36); toolTipText = "Управление магазином" })
        row.add(actions, BorderLayout.EAST); header.add(row, BorderLayout.CENTER)
        // The OWNED tab is relabelled for the marketplace side, since there it leads to
        // MARKETPLACE_OWN.
        val sections = listOf(
            SectionTab("OWNED", if (marketplaceSelected) "Мои объявления" else "Мой магазин"),
            SectionTab("CATALOG", "Магазины"),
            SectionTab("MARKETPLACE", "Барахолка"),
            SectionTab("FAVORITES", "Избранное"),
            SectionTab("CART", "Корзина"),
            SectionTab("ORDERS", "Мои покупки")
        )
        // MARKETPLACE_OWN has no tab, so OWNED is highlighted for it.
        navigation.render(sections, if (mode == Mode.MARKETPLACE_OWN) "OWNED" else mode.name)
        header.revalidate(); header.repaint()
    }

    /**
     * Used by tabs and by buttons in the sections. It clears the fingerprint, triggers the loads a
     * mode needs, re-renders from the cached snapshot and scrolls to the top.
     */
    private fun switchMode(value: Mode) {
        (SwingUtilities.getAncestorOfClass(WorkspaceReaderHost::class.java, this) as? WorkspaceReaderHost)?.clear()
        if (mode == value) return
        mode = value
        // The OWNED and CATALOG tabs belong to the store side and the two marketplace modes to the
        // other side. The remaining modes keep whichever side was chosen last.
        marketplaceSelected = when (value) {
            Mode.OWNED, Mode.CATALOG -> false
            Mode.MARKETPLACE, Mode.MARKETPLACE_OWN -> true
            else -> marketplaceSelected
        }
        fingerprint = ""
        // Entering a section starts its data request. The resulting snapshot arrives later through
        // render.
        if (value == Mode.ORDERS) controller.refreshStoreOrders(false)
        if (value == Mode.OWNED) controller.loadOwnedStore()
        snapshot?.let { render(it, selectedKey) }
        // Reset after the rebuild so the new section starts at its top.
        bodyScroll.verticalScrollBar.value = 0
    }
    /**
     * Shows an upsell unless the account tier is "business". If the owned store is missing from
     * the snapshot, it shows a preparing placeholder with a forced reload. Otherwise it adds owner
     * actions above the shared catalog view.
     */
    private fun renderOwned(value: DesktopSnapshot) {
        if (value.session?.user?.accountTier != "business") {
            body.add(emptyPanel("Для своего магазина нужен тариф Business", "Тариф открывает витрину, каталог и управление заказами").also { it.preferredSize = Dimension(620, 390); it.maximumSize = Dimension(Int.MAX_VALUE, 390) }); body.add(primaryButton("Выбрать тариф Business") { showBusinessTariffDialog(this, controller) }.apply { alignmentX = CENTER_ALIGNMENT; maximumSize = Dimension(260, 42) }); return
        }
        val owned = value.stores.firstOrNull { it.isOwner }
        if (owned == null) {
            body.add(emptyPanel("Магазин подготавливается", "Загружаем вашу витрину").also { it.preferredSize = Dimension(620, 420); it.maximumSize = Dimension(Int.MAX_VALUE, 420) })
            body.add(outlinedButton("Обновить") { controller.loadOwnedStore(true) }.apply { alignmentX = CENTER_ALIGNMENT; maximumSize = Dimension(160, 38) })
            return
        }
        // A store whose details are not yet loaded triggers a detail request from inside render.
        if (!value.loadedStoreDetailIds.contains(owned.id)) controller.loadStoreDetail(owned.id)
        val actions = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT }
        actions.add(primaryButton("Настроить магазин") { showOwnStoreProfileAction(this, controller) })
        actions.add(outlinedButton("Чат магазина") { controller.openStoreDiscussion(owned) })
        actions.add(outlinedButton("Обновить каталог") { controller.loadOwnedStore(true); controller.loadStoreDetail(owned.id) })
        // Reuses renderCatalog for the owned store, so category chips and product cards behave as
        // in the catalog. The owner popup on cards also appears here.
        body.add(actions); body.add(vGap(14)); renderCatalog(value, owned)
    }

    /**
     * Lists the favorites saved for the current user id. Live snapshot data wins over the saved
     * copy for logo, name and description when the store is present in the snapshot.
     */
    private fun renderFavorites(value: DesktopSnapshot) {
        val ownerId = value.session?.user?.id
        val saved = favorites.items(ownerId)
        if (saved.isNotEmpty()) {
            body.add(sectionHeading("Избранные магазины", saved.size.toString()))
            body.add(vGap(14))
            saved.forEach { entry ->
                val store = value.stores.firstOrNull { it.id == entry.id }
                val row = JPanel(BorderLayout(10, 0)).apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT; maximumSize = Dimension(Int.MAX_VALUE, 82) }
                // Opening a favorite switches to the catalog first and then asks the controller
                // for that store. It is skipped if the user changed since the row was built.
                val open = ConversationButton {
                    if (controller.session?.user?.id == ownerId) {
                        switchMode(Mode.CATALOG)
                        controller.openStoreLink(entry.id)
                    }
                }.apply {
                    layout = BorderLayout(12, 0)
                    border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
                    add(StoreRemoteImagePanel(controller, "favorite-store-${entry.id}", store?.logoUrl ?: entry.logoUrl, Glyph.STORE, PalColors.BLUE, cornerRadius = 14).apply { preferredSize = Dimension(60, 60) }, BorderLayout.WEST)
                    add(JPanel().apply {
                        isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                        add(rawLabel(store?.name ?: entry.name, 16, PalColors.INK, true))
                        add(vGap(5))
                        add(rawLabel(store?.description ?: entry.description, 13, PalColors.MUTED))
                    }, BorderLayout.CENTER)
                    toolTipText = "Открыть магазин"
                }
                row.add(open, BorderLayout.CENTER)
                row.add(flatButton("", LineIcon(Glyph.BOOKMARK, PalColors.BLUE, 22)) {
                    if (controller.session?.user?.id != ownerId) return@flatButton
                    // Removal goes through the same user check and forced rebuild as the header
                    // toggle.
                    runCatching { favorites.remove(ownerId, entry.id) }.onSuccess { fingerprint = ""; snapshot?.let { render(it, selectedKey) } }
                        .onFailure { controller.showNotice("Не удалось изменить избранное") }
                }.apply { toolTipText = "Убрать магазин из избранного"; preferredSize = Dimension(42, 42) }, BorderLayout.EAST)
                body.add(row); body.add(vGap(10))
            }
            return
        }
        body.add(emptyPanel("Избранных магазинов пока нет", "Здесь появятся магазины, которые Вы добавили в избранное").also { it.preferredSize = Dimension(620, 430); it.maximumSize = Dimension(Int.MAX_VALUE, 430) })
        body.add(outlinedButton("Открыть магазины") { switchMode(Mode.CATALOG) }.apply { alignmentX = CENTER_ALIGNMENT; maximumSize = Dimension(190, 38) })
    }

    /**
     * Builds the cover, the store info and a load status, then category chips, a count header and
     * a product grid. A null store gives a placeholder.
     */
    private fun renderCatalog(value: DesktopSnapshot, store: PalStore?) {
        if (store == null) { body.add(emptyPanel("Выберите магазин", "Каталог, изображения и описание появятся здесь").also { it.preferredSize = Dimension(600, 440); it.maximumSize = Dimension(Int.MAX_VALUE, 440) }); return }
        val loading = value.loadingStoreId == store.id
        val detailLoaded = value.loadedStoreDetailIds.contains(store.id)
        val detailFailed = value.failedStoreDetailIds.contains(store.id)
        // A blank or missing cover URL falls back to the logo URL.
        val cover = store.coverImageUrl?.takeIf { it.isNotBlank() } ?: store.logoUrl
        body.add(StoreRemoteImagePanel(controller, "store-cover-${store.id}", cover, Glyph.STORE, parseHex(store.brandColor), cornerRadius = 24, maximumEdge = 1_200).apply {
            alignmentX = LEFT_ALIGNMENT; preferredSize = Dimension(760, 185); maximumSize = Dimension(Int.MAX_VALUE, 185)
            installPaidTrendOverlay(PaidTrendBadge(controller, "store", store.id.toString(), overMedia = true))
        }); body.add(vGap(15))
        val info = JPanel(BorderLayout(14, 0)).apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT; maximumSize = Dimension(Int.MAX_VALUE, 92) }
        val logo = StoreRemoteImagePanel(controller, "store-mark-${store.id}", store.logoUrl, Glyph.STORE, parseHex(store.brandColor), cornerRadius = 22).apply { preferredSize = Dimension(74, 74); minimumSize = preferredSize; maximumSize = preferredSize }
        info.add(logo, BorderLayout.WEST)
        val text = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        text.add(rawLabel(store.name, 24, PalColors.INK, true)); text.add(vGap(5))
        text.add(rawWrapText(store.description?.takeIf { it.isNotBlank() } ?: "Магазин ПалКонт", 14, PalColors.MUTED, 2).apply { maximumSize = Dimension(680, 45) })
        // Only non-blank fields are joined. For example, a phone plus a blank site gives just the
        // phone, and when both are blank the line is skipped.
        val contact = listOfNotNull(store.phone.takeIf { !it.isNullOrBlank() }, store.websiteUrl.takeIf { !it.isNullOrBlank() }).joinToString(" · ")
        if (contact.isNotBlank()) { text.add(vGap(3)); text.add(rawLabel(contact, 13, PalColors.BLUE)) }
        info.add(text, BorderLayout.CENTER)
        info.add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 17)).apply {
            isOpaque = false
            add(outlinedButton("Обсудить") { controller.openStoreDiscussion(store) }.apply { preferredSize = Dimension(112, 36) })
        }, BorderLayout.EAST)
        body.add(info)
        body.add(outlinedButton("Сведения о продавце") { showSellerDetails(this, store.seller) })
        body.add(vGap(20))
        // Ход загрузки полного каталога показываем прямо над товарами.
        if (loading && !detailLoaded) {
            body.add(statusCard("Загружаем полный каталог и изображения…", PalColors.BLUE))
            body.add(vGap(14))
        } else if (detailFailed && !detailLoaded) {
            body.add(statusCard("Не удалось обновить каталог. Сохранённые данные остаются доступны.", PalColors.DANGER).apply {
                add(outlinedButton("Повторить") { controller.retryStoreDetail(store.id) }, BorderLayout.EAST)
            })
            body.add(vGap(14))
        }
        // Merges declared categories with those used by products, drops blanks and keeps the first
        // occurrence of each. For example, ["Еда"] plus products in "Еда", "" and "Чай" gives
        // ["Еда", "Чай"].
        val allCategories = (store.categories + store.products.map(PalStoreProduct::category))
            .filter(String::isNotBlank).distinct()
        if (allCategories.isNotEmpty()) {
            body.add(JScrollPane(JPanel(FlowLayout(FlowLayout.LEFT, 6, 1)).apply {
                isOpaque = false
                add(categoryButton("Все", ""))
                allCategories.forEach { add(categoryButton(it, it)) }
            }).apply { isOpaque = false; viewport.isOpaque = false; border = null; alignmentX = LEFT_ALIGNMENT; horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED; verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER; horizontalScrollBar.unitIncrement = 24; preferredSize = Dimension(760, 48); maximumSize = Dimension(Int.MAX_VALUE, 48) })
            body.add(vGap(14))
        }
        val products = storefrontProducts(store.products, selectedCategory)
        // The total is never shown below the loaded count. For example, 4 filtered of 6 loaded
        // with productCount 10 shows "4 из 10", and with productCount 0 it shows "4 из 6".
        body.add(JPanel(BorderLayout()).apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT; maximumSize = Dimension(Int.MAX_VALUE, 34); add(label("Товары и услуги", 19, PalColors.INK, true), BorderLayout.WEST); add(label("${products.size} из ${store.productCount.coerceAtLeast(store.products.size)}", 11, PalColors.MUTED), BorderLayout.EAST) })
        body.add(vGap(12))
        if (products.isEmpty()) {
            body.add(emptyPanel(if (loading) "Загружаем товары" else "В каталоге пока нет карточек", if (loading) "Получаем полный каталог магазина" else "Владелец пока не добавил товары").apply { preferredSize = Dimension(620, 300); maximumSize = Dimension(Int.MAX_VALUE, 300) })
        } else {
            // The viewport extent is preferred, then the pane width, then 1020 when neither is
            // laid out yet.
            val available = bodyScroll.viewport.extentSize.width.takeIf { it > 0 } ?: width.takeIf { it > 0 } ?: 1020
            // The first measurement is cached. After that only the resize timer changes the count,
            // so filtering or data updates keep the same column layout.
            val columns = catalogColumnCount.takeIf { it > 0 } ?: storefrontColumns(available).also { catalogColumnCount = it }
            // Ceiling division. For example, 7 products in 3 columns gives (7+2)/3 = 3 rows.
            val rowCount = (products.size + columns - 1) / columns
            val grid = JPanel(GridLayout(0, columns, 12, 12)).apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT }
            products.forEach { product ->
                grid.add(productCard(
                    store = store,
                    product = product,
                    allowPresentationEditing = detailLoaded || detailFailed,
                    value = value
                ))
            }
            // The height is set explicitly because the box layout would otherwise stretch the
            // grid. Cards are 332 high with 12 gaps, so 3 rows give 3*332 + 2*12 = 1020.
            grid.preferredSize = Dimension(760, rowCount * 332 + (rowCount - 1).coerceAtLeast(0) * 12)
            // A capped maximum height stops BoxLayout from stretching the rows when the body is
            // taller.
            grid.maximumSize = Dimension(Int.MAX_VALUE, grid.preferredSize.height)
            body.add(grid)
        }
    }

    /**
     * A chip is active when its value equals the selected category. "Все" carries the empty value.
     */
    private fun categoryButton(title: String, value: String) = JButton(title).apply {
        val active = selectedCategory == value
        font = palFont(13, active); preferredSize = Dimension(preferredSize.width + 12, 34)
        foreground = if (active) Color.WHITE else PalColors.BLUE
        background = if (active) PalColors.BLUE else Color(0xE9F2FC)
        isFocusPainted = true
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        putClientProperty("FlatLaf.style", "arc: 20; borderWidth: 0; focusWidth: 1")
        // Setting the category clears the fingerprint so the grid is rebuilt with the new filter.
        addActionListener { selectedCategory = value; fingerprint = ""; snapshot?.let { render(it, selectedKey) } }
    }

    private fun productCard(
        store: PalStore,
        product: PalStoreProduct,
        allowPresentationEditing: Boolean,
        value: DesktopSnapshot
    ): JPanel {
        // Клик по карточке открывает товар; пока каталог не готов, запрашиваем его.
        val card: JPanel = ConversationButton {
            // Until details are loaded or have failed, a click only requests the details and opens
            // nothing.
            if (!allowPresentationEditing) {
                controller.loadStoreDetail(store.id)
            } else {
                // The cached snapshot is preferred over the one the card was built with. Adding to
                // the cart from the dialog switches the pane to the cart section.
                showStoreProductDialog(
                    parent = this@StorefrontDetailPane,
                    controller = controller,
                    store = store,
                    product = product,
                    snapshot = snapshot ?: value,
                    onCart = { switchMode(Mode.CART) }
                )
            }
        }.apply {
            toolTipText = if (allowPresentationEditing) {
                "Открыть карточку"
            } else {
                "Получаем актуальные условия заказа из ККЦ"
            }
            layout = BorderLayout(0, 9)
            // The framed variant trades inner padding for border width so content keeps the same
            // inset: 1+10 and 4+7 both give 11 on the top and sides, and 1+11 and 4+8 both give 12
            // at the bottom.
            border = BorderFactory.createCompoundBorder(
                lineBorder(
                    if (product.goldFrame) Color(0xD3AA44) else Color(0xD7E3F1),
                    22,
                    if (product.goldFrame) 4 else 1
                ),
                if (product.goldFrame) {
                    BorderFactory.createEmptyBorder(7, 7, 8, 7)
                } else {
                    BorderFactory.createEmptyBorder(10, 10, 11, 10)
                }
            )
            // A fixed height of 332 matches the row height assumed in the grid height computation
            // in renderCatalog.
            preferredSize = Dimension(280, 332)
            minimumSize = Dimension(180, 332)
            maximumSize = Dimension(Int.MAX_VALUE, 332)
        }
        val tileImage = product.tileImageUrl()
        // Image panels get cache keys built from store and product ids, so each tile has its own
        // key.
        card.add(StoreRemoteImagePanel(
            controller = controller,
            cacheKey = "store-product-tile-${store.id}-${product.id}",
            sourceUrl = tileImage,
            placeholder = if (product.kind == "service") Glyph.CHECK_CIRCLE else Glyph.STORE,
            accent = parseHex(store.brandColor),
            overlayItems = product.presentationAssets().firstOrNull()?.let { asset ->
                product.overlaysFor(asset)
            } ?: product.textOverlays,
            cornerRadius = 18
        ).apply {
            preferredSize = Dimension(260, 170)
            installPaidTrendOverlay(PaidTrendBadge(controller, "store_product", "${store.id}:${product.id}", overMedia = true))
        }, BorderLayout.NORTH)
        card.add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(rawLabel(product.name, 16, PalColors.INK, true).apply { alignmentX = LEFT_ALIGNMENT })
            add(vGap(3))
            add(rawLabel(product.shortDescription?.takeIf { it.isNotBlank() } ?: product.category?.takeIf { it.isNotBlank() } ?: "Карточка магазина", 13, PalColors.MUTED).apply {
                alignmentX = LEFT_ALIGNMENT; maximumSize = Dimension(Int.MAX_VALUE, 23)
            })
            add(vGap(7))
            val bottom = JPanel(BorderLayout()).apply {
                isOpaque = false
                alignmentX = LEFT_ALIGNMENT
                add(storefrontPriceLabel(product, size = 17), BorderLayout.WEST)
                // The cart line is matched by both store id and product id, since product ids
                // alone could repeat across stores.
                val cartLine = value.storeCart.firstOrNull { it.storeId == store.id && it.product.id == product.id }
                // The color and the text follow the same priority: already in cart, then
                // reservable with its own action label or "Оформить", then unavailable.
                add(boundLabel(12, if (cartLine != null) PalColors.BLUE else if (product.reservable) PalColors.GREEN else PalColors.DANGER, true) {
                    when {
                        cartLine != null -> uiText("В корзине · ${storefrontQuantity(cartLine.quantity)}")
                        product.reservable -> product.orderActionLabel?.takeIf { it.isNotBlank() } ?: uiText("Оформить")
                        else -> uiText("Недоступно")
                    }
                }, BorderLayout.EAST)
            }
            add(bottom)
        })
        // The presentation editor is offered only to the owner and only once details are loaded or
        // have failed.
        if (store.isOwner && allowPresentationEditing) {
            installPopupHandler(card) {
                listOf(PopupAction("Оформление карточки", Glyph.EDIT) {
                    showStoreProductPresentation(this@StorefrontDetailPane, controller, store.id, product)
                })
            }
        }
        return card
    }

    /**
     * Shows the cart lines, a total and the clear and checkout actions, or an empty state leading
     * back to the catalog.
     */
    private fun renderCart(value: DesktopSnapshot) {
        body.add(sectionHeading("Корзина", "${value.storeCart.size} позиций"))
        body.add(vGap(12))
        if (value.storeCart.isEmpty()) {
            body.add(emptyPanel("Ваша корзина пока пуста", "Откройте витрину и выберите товар или услугу").also { it.preferredSize = Dimension(620, 430); it.maximumSize = Dimension(Int.MAX_VALUE, 430) })
            body.add(primaryButton("Вернуться на витрину") { switchMode(Mode.CATALOG) }.apply { alignmentX = CENTER_ALIGNMENT; preferredSize = Dimension(230, 42); maximumSize = preferredSize })
            return
        }
        // The store of the first line is passed to every line card.
        val store = value.stores.firstOrNull { it.id == value.storeCart.first().storeId }
        value.storeCart.forEach { line ->
            body.add(cartLineCard(line, store, value)); body.add(vGap(9))
        }
        // Line totals include delivery date and time. The currency shown is taken from the first
        // line's product.
        val total = value.storeCart.sumOf { storefrontCartLineTotal(it, value.storeCartDeliveryDate, value.storeCartDeliveryTime) }
        body.add(RoundedSurfacePanel(Color(0xEAF3FD), 20).apply {
            layout = BorderLayout(); alignmentX = LEFT_ALIGNMENT; border = BorderFactory.createEmptyBorder(14, 16, 14, 16); maximumSize = Dimension(Int.MAX_VALUE, 68)
            add(label("Итого", 15, PalColors.INK, true), BorderLayout.WEST)
            add(label(formatPrice(total, value.storeCart.first().product.currency), 20, PalColors.GREEN, true), BorderLayout.EAST)
        })
        body.add(vGap(12))
        val bottom = JPanel(BorderLayout(10, 0)).apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT; maximumSize = Dimension(Int.MAX_VALUE, 45) }
        // Clearing asks for confirmation first.
        bottom.add(outlinedButton("Очистить") { if (confirmAction(this, "Очистить корзину", "Удалить все позиции из корзины?")) controller.clearStoreCart() }, BorderLayout.WEST)
        // Checkout is disabled while an order is being submitted, and a completed checkout moves
        // the pane to the orders section.
        bottom.add(primaryButton("Перейти к оформлению") { showStoreCheckoutDialog(this, controller, value) { switchMode(Mode.ORDERS) } }.apply { isEnabled = !value.storeOrderSubmitting }, BorderLayout.EAST)
        body.add(bottom)
    }

    /**
     * Shows one cart line with its image, quantity, price and chosen add-ons, plus edit and delete
     * buttons.
     */
    private fun cartLineCard(line: PalStoreCartLine, store: PalStore?, value: DesktopSnapshot) = RoundedSurfacePanel(PalColors.SURFACE, 20).apply {
        layout = BorderLayout(12, 0); alignmentX = LEFT_ALIGNMENT; border = BorderFactory.createCompoundBorder(lineBorder(Color(0xD7E3F1), 20), BorderFactory.createEmptyBorder(10, 10, 10, 12)); maximumSize = Dimension(Int.MAX_VALUE, 106)
        add(StoreRemoteImagePanel(controller, "store-cart-${line.storeId}-${line.product.id}", line.product.tileImageUrl(), Glyph.STORE, store?.brandColor?.let { parseHex(it) } ?: PalColors.BLUE, cornerRadius = 15).apply { preferredSize = Dimension(86, 84); minimumSize = preferredSize; maximumSize = preferredSize }, BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(rawLabel(line.product.name, 14, PalColors.INK, true)); add(vGap(4))
            add(rawLabel("${storefrontQuantity(line.quantity)} ${line.product.unit} · ${formatPrice(storefrontCartLineTotal(line, value.storeCartDeliveryDate, value.storeCartDeliveryTime), line.product.currency)}", 11, PalColors.GREEN, true))
            // Only add-ons whose ids appear in the line's componentIds are listed.
            val extras = line.product.addOns.filter { line.componentIds.contains(it.id) }
            if (extras.isNotEmpty()) { add(vGap(3)); add(rawLabel(extras.joinToString(" · ") { it.name }, 10, PalColors.MUTED).apply { maximumSize = Dimension(470, 17) }) }
        }, BorderLayout.CENTER)
        add(JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // Edit is a no-op when the line's store is unknown. Otherwise it reopens the product
            // dialog with this line and an empty cart callback, so the pane stays in the cart.
            add(outlinedButton("Изменить") { store?.let { showStoreProductDialog(this@StorefrontDetailPane, controller, it, line.product, snapshot ?: value, {}, line) } }.apply { maximumSize = Dimension(105, 34) })
            // Removal is keyed by product id only.
            add(vGap(5)); add(flatButton("Удалить", LineIcon(Glyph.DELETE, PalColors.DANGER, 16)) { controller.removeStoreCartLine(line.product.id) }.apply { foreground = PalColors.DANGER; font = palFont(10, true); maximumSize = Dimension(105, 30) })
        }, BorderLayout.EAST)
    }

    /**
     * Shows a loading placeholder only while loading with nothing cached. Once orders exist they
     * stay visible during a refresh, and the button shows a busy label and is disabled.
     */
    private fun renderOrders(value: DesktopSnapshot) {
        body.add(sectionHeading("Мои покупки", "Ваши заказы в магазинах ПалКонт")); body.add(vGap(12))
        if (value.storeOrdersLoading && value.storeOrders.isEmpty()) {
            body.add(emptyPanel("Загружаем покупки", "Получаем заказы и актуальные статусы оплаты").also { it.preferredSize = Dimension(620, 430); it.maximumSize = Dimension(Int.MAX_VALUE, 430) })
            return
        }
        if (value.storeOrders.isEmpty()) {
            body.add(emptyPanel("Покупок пока нет", "После оформления заказ появится в этом разделе").also { it.preferredSize = Dimension(620, 390); it.maximumSize = Dimension(Int.MAX_VALUE, 390) })
            body.add(outlinedButton("Обновить") { controller.refreshStoreOrders() }.apply { alignmentX = CENTER_ALIGNMENT; maximumSize = Dimension(160, 38) })
            return
        }
        val refreshPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 38)
            add(outlinedButton(if (value.storeOrdersLoading) "Обновляем…" else "Обновить") {
                controller.refreshStoreOrders()
            }.apply {
                isEnabled = !value.storeOrdersLoading
            })
        }
        body.add(refreshPanel); body.add(vGap(7))
        value.storeOrders.forEach { order -> body.add(orderCard(order, value)); body.add(vGap(10)) }
    }

    /**
     * The card height grows with content: 150 base, plus 24 per order line, plus 18 per non-blank
     * delivery field, with a floor of 210. For example, 2 lines with a date and an address give
     * 150+48+36 = 234, and no lines and no fields give 150, raised to 210.
     */
    private fun orderCard(order: PalStoreOrder, value: DesktopSnapshot) = RoundedSurfacePanel(PalColors.SURFACE, 22).apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS); alignmentX = LEFT_ALIGNMENT; border = BorderFactory.createCompoundBorder(lineBorder(Color(0xD7E3F1), 22), BorderFactory.createEmptyBorder(15, 17, 15, 17)); val preferredHeight = 150 + order.lines.size * 24 + listOf(order.deliveryDate, order.deliveryTime, order.deliveryAddress).count { !it.isNullOrBlank() } * 18; preferredSize = Dimension(720, preferredHeight.coerceAtLeast(210)); maximumSize = Dimension(Int.MAX_VALUE, preferredHeight.coerceAtLeast(210))
        // The title falls back to a generic store name and the number falls back to the id. The
        // status uses statusLabel, then status, then "Сформирован".
        add(JPanel(BorderLayout()).apply { isOpaque = false; add(JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS); add(rawLabel(order.storeName?.takeIf { it.isNotBlank() } ?: "Магазин ПалКонт", 15, PalColors.INK, true)); add(vGap(2)); add(rawLabel(order.number?.takeIf { it.isNotBlank() } ?: "Заказ №${order.id}", 10, PalColors.MUTED)) }, BorderLayout.WEST); add(rawLabel(order.statusLabel?.takeIf { it.isNotBlank() } ?: order.status?.takeIf { it.isNotBlank() } ?: "Сформирован", 11, orderStatusColor(order), true), BorderLayout.EAST) })
        add(vGap(10))
        order.lines.forEach { line -> add(JPanel(BorderLayout()).apply { isOpaque = false; maximumSize = Dimension(Int.MAX_VALUE, 24); add(rawLabel("${line.title} · ${storefrontQuantity(line.quantity)} ${line.unit}", 11, PalColors.INK), BorderLayout.WEST); add(label(formatPrice(line.amount, order.currency), 11, PalColors.INK, true), BorderLayout.EAST) }) }
        // Each delivery row uses the order's own label for that field, and blank fields are
        // skipped.
        val deliveryRows = listOfNotNull(order.deliveryDate?.takeIf(String::isNotBlank)?.let { "${order.fulfillmentDateLabel}: $it" }, order.deliveryTime?.takeIf(String::isNotBlank)?.let { "${order.fulfillmentTimeLabel}: $it" }, order.deliveryAddress?.takeIf(String::isNotBlank)?.let { "${order.fulfillmentPlaceLabel}: $it" })
        if (deliveryRows.isNotEmpty()) { add(vGap(8)); add(rawWrapText(deliveryRows.joinToString(" · "), 10, PalColors.MUTED, 2).apply { maximumSize = Dimension(720, 40) }) }
        add(vGap(10))
        add(JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(label(formatPrice(order.total, order.currency), 18, PalColors.GREEN, true), BorderLayout.WEST)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
                isOpaque = false
                // The payment button appears only when the order allows it, and it is disabled
                // during a submission.
                if (order.canPayWithYooKassa) {
                    add(primaryButton("Оплатить ЮKassa") {
                        controller.payStoreOrderWithYooKassa(order.id) { checkout ->
                            if (checkout != null && openTrustedCheckout(this@StorefrontDetailPane, checkout.confirmationUrl)) {
                                UiDialogs.showMessageDialog(
                                    this@StorefrontDetailPane,
                                    "После оплаты вернитесь в ПалКонт и нажмите «Проверить оплату».",
                                    "Оплата заказа",
                                    JOptionPane.INFORMATION_MESSAGE
                                )
                            }
                        }
                    }.apply {
                        isEnabled = !value.storeOrderSubmitting
                    })
                }
                // The status check is offered for orders paid this way or with any payment status
                // already recorded.
                if (order.paymentMethod == "yookassa" || !order.paymentStatus.isNullOrBlank()) {
                    add(outlinedButton("Проверить оплату") {
                        controller.refreshStoreOrderYooKassaStatus(order.id)
                    }.apply {
                        isEnabled = !value.storeOrderSubmitting
                    })
                }
            }, BorderLayout.EAST)
        })
    }

    /**
     * A bordered notice line whose text and border share the given color.
     */
    private fun statusCard(text: String, color: Color) = RoundedSurfacePanel(Color(0xF7FAFE), 18).apply { layout = BorderLayout(10, 0); alignmentX = LEFT_ALIGNMENT; border = BorderFactory.createCompoundBorder(lineBorder(color, 18), BorderFactory.createEmptyBorder(10, 13, 10, 13)); maximumSize = Dimension(Int.MAX_VALUE, 50); add(rawLabel(text, 11, color, true), BorderLayout.CENTER) }
    /**
     * A title on the left and a small muted subtitle on the right, capped at 34 px high for the
     * body's BoxLayout.
     */
    private fun sectionHeading(title: String, subtitle: String) = JPanel(BorderLayout()).apply { isOpaque = false; alignmentX = LEFT_ALIGNMENT; maximumSize = Dimension(Int.MAX_VALUE, 34); add(label(title, 21, PalColors.INK, true), BorderLayout.WEST); add(rawLabel(subtitle, 11, PalColors.MUTED), BorderLayout.EAST) }
}

/**
 * A transparent panel that paints its own rounded fill, so the parent's background shows in the
 * corners.
 */
private class RoundedSurfacePanel(
    private val fill: Color,
    private val radius: Int
) : JPanel() {
    init {
        // Non-opaque means Swing paints whatever lies behind the panel, and the panel's UI does
        // not fill a square background over the rounded shape.
        isOpaque = false
    }

    override fun paintComponent(graphics: Graphics) {
        // Drawing happens on a copy of the Graphics, so the antialiasing hint and color do not
        // leak to later painting.
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = fill
        g.fillRoundRect(0, 0, width, height, radius, radius)
        g.dispose()
        // Called after the fill. Because the panel is non-opaque, this does not paint over the
        // rounded shape.
        super.paintComponent(graphics)
    }
}
