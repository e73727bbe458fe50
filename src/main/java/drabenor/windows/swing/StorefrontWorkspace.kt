/*
 * Builds the storefront's Swing dialogs for reading a product, zooming its images and checking out
 * the cart, plus the pricing and formatting helpers they share. The product reader feeds quantity,
 * add-on checkboxes and fulfillment fields into one updateTotal routine. That routine prices a
 * draft cart line, validates it and enables or disables the cart button, which then hands the line
 * and the order draft to the controller. Checkout rebuilds the same fields from the snapshot's
 * saved draft and submits through a controller callback. Prices come from storefrontUnitPrice,
 * which picks a price rule, and from storefrontCartLineTotal, which rounds the main line and each
 * add-on to cents before adding them.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.font.TextAttribute
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ScrollPaneConstants
import javax.swing.Timer
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreAsset
import drabenor.windows.model.PalStoreCartLine
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalStorePriceRule
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.model.detailImageUrl
import drabenor.windows.model.overlaysFor
import drabenor.windows.model.presentationAssets
import drabenor.windows.model.thumbnailImageUrl
import drabenor.windows.model.tileImageUrl
import drabenor.windows.model.zoomImageUrl
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot
import drabenor.windows.state.storeFulfillmentFieldVisible
import drabenor.windows.state.validateStoreOrderDraft

private const val STORE_PRODUCT_CARD_HEIGHT = 332
/**
 * Typed reservation dates and times are read in this fixed zone, whatever the machine's default
 * zone is, before they are compared with rule time windows.
 */
private val storefrontBusinessZone: ZoneId = ZoneId.of("Europe/Moscow")

/**
 * Opens the product reader. If the cart already holds a line for this store and product, the
 * dialog edits that line: it preloads the line's quantity and add-ons and labels the button as a
 * save.
 */
fun showStoreProductDialog(
    parent: Component,
    controller: DesktopController,
    store: PalStore,
    product: PalStoreProduct,
    snapshot: DesktopSnapshot,
    onCart: () -> Unit,
    initialLine: PalStoreCartLine? = snapshot.storeCart.firstOrNull { it.storeId == store.id && it.product.id == product.id },
) {
    // If workspaceReader returns null, the call ends without showing anything.
    val shell = workspaceReader(parent, controller, product.name) ?: return
    shell.body.name = "productReaderSource"
    shell.body.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
    // The first presentation asset is shown at first. With no assets, selectedAsset stays null,
    // the image uses the product's own detail and tile URLs, and clicks do nothing.
    val presentationAssets = product.presentationAssets()
    var selectedAsset: PalStoreAsset? = presentationAssets.firstOrNull()
    val mainImage = StoreRemoteImagePanel(
        controller = controller,
        cacheKey = "store-product-detail-${store.id}-${product.id}",
        sourceUrl = selectedAsset?.detailImageUrl() ?: product.detailImageUrl(),
        placeholder = if (product.kind == "service") Glyph.CHECK_CIRCLE else Glyph.STORE,
        accent = parseHex(store.brandColor),
        overlayItems = selectedAsset?.let { product.overlaysFor(it) } ?: product.textOverlays,
        cornerRadius = 24,
        crop = false,
        maximumEdge = 1_200,
        fallbackSourceUrl = selectedAsset?.thumbnailImageUrl() ?: product.tileImageUrl(),
        fallbackCacheKey = "store-product-tile-${store.id}-${product.id}",
    )
    mainImage.name = "productReaderImage"
    // The badge is keyed by the store and product ids joined with a colon, and is drawn over the
    // media.
    mainImage.installPaidTrendOverlay(
        PaidTrendBadge(
            controller = controller,
            kind = "store_product",
            id = "${store.id}:${product.id}",
            overMedia = true,
        ),
    )
    mainImage.mediaKind = selectedAsset?.kind ?: "image"
    mainImage.alignmentX = Component.LEFT_ALIGNMENT
    // A fixed 260-pixel height with unbounded width lets the vertical body stretch the image
    // horizontally only.
    mainImage.preferredSize = Dimension(740, 260)
    mainImage.maximumSize = Dimension(Int.MAX_VALUE, 260)
    mainImage.toolTipText = "Нажмите, чтобы открыть изображение крупно"
    mainImage.addMouseListener(object : java.awt.event.MouseAdapter() {
        override fun mouseClicked(event: java.awt.event.MouseEvent) {
            // Clicks act on whichever asset the switcher selected last. Images open the zoom
            // viewer; any other kind goes to the system browser through openStoreMedia.
            val asset = selectedAsset ?: return
            if (asset.kind == "image") showStoreImageViewer(parent, controller, store, product, asset)
            else openStoreMedia(parent, asset.url)
        }
    })
    shell.body.add(mainImage)
    // The switcher appears only for two or more assets. Buttons are numbered from 1 and named by
    // each asset's kind, so three assets could read Фото 1, Видео 2, Фото 3.
    if (presentationAssets.size > 1) {
        shell.body.add(vGap(8))
        val switcher = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
        }
        presentationAssets.forEachIndexed { index, asset ->
            switcher.add(outlinedButton(if (asset.kind == "video") "Видео ${index + 1}" else "Фото ${index + 1}") {
                // Updating selectedAsset together with the panel keeps the click handler opening
                // the asset that is now on screen.
                selectedAsset = asset
                mainImage.sourceUrl = asset.detailImageUrl()
                mainImage.fallbackSourceUrl = asset.thumbnailImageUrl()
                mainImage.overlayItems = product.overlaysFor(asset)
                mainImage.mediaKind = asset.kind
            }.apply { preferredSize = Dimension(92, 33) })
        }
        shell.body.add(switcher)
    }
    shell.body.add(vGap(15))
    val heading = JPanel(BorderLayout()).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
    }
    heading.add(JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(rawLabel(product.name, 22, PalColors.INK, true))
        // The subtitle joins only the non-blank parts with a dot. A blank category with a SKU
        // shows just the article part; with both blank, the line and its gap are left out.
        if (product.category.isNotBlank() || product.sku.isNotBlank()) {
            add(vGap(4))
            add(rawLabel(
                listOf(product.category, if (product.sku.isBlank()) null else "арт. ${product.sku}")
                    .filterNotNull()
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                10,
                PalColors.MUTED,
            ))
        }
    }, BorderLayout.CENTER)
    heading.add(storefrontPriceLabel(product, 20), BorderLayout.EAST)
    shell.body.add(heading)
    shell.body.add(vGap(10))
    // Only owners get the presentation editor, and its completion callback closes this reader.
    if (store.isOwner) {
        shell.body.add(outlinedButton("Оформление карточки") {
            showStoreProductPresentation(shell.component, controller, store.id, product) {
                shell.dispose()
            }
        })
        shell.body.add(vGap(10))
    }
    // Falls back from the full description to the short one, then to a localized placeholder.
    shell.body.add(boundBodyText {
        product.fullDescription.ifBlank { product.shortDescription.ifBlank { uiText("Описание не указано") } }
    })
    shell.body.add(vGap(11))
    // A non-reservable product shows the unavailable text. A reservable product with tracked
    // inventory shows its stock. The colour is green only when the product is both reservable and
    // in stock.
    shell.body.add(label(
        when {
            !product.reservable -> "Сейчас недоступно для заказа"
            product.trackInventory -> "В наличии: ${storefrontQuantity(product.stockAvailable)} ${product.unit}"
            else -> "В наличии"
        },
        13,
        if (product.reservable && product.inStock) PalColors.GREEN else PalColors.DANGER,
        bold = true,
    ))
    // The initial add-on selection comes from the edited cart line when there is one, otherwise
    // from the required add-ons. The set is copied into a mutable one, and the checkboxes start
    // from it.
    val selectedComponentIds = (initialLine?.componentIds
        ?: product.addOns.filter { it.required }.mapTo(linkedSetOf()) { it.id }).toMutableSet()
    val quantity = storeTextField("Количество").apply {
        name = "productQuantity"
        text = storefrontQuantity(initialLine?.quantity ?: product.minQuantity)
        horizontalAlignment = JTextField.RIGHT
        preferredSize = Dimension(115, 38)
    }
    shell.body.add(vGap(15))
    val quantityRow = JPanel(BorderLayout(8, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        add(label("Количество · ${product.unit}", 14, PalColors.MUTED, true), BorderLayout.WEST)
    }
    val quantityControls = JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply { isOpaque = false }
    // A fractional minimum doubles as the step; otherwise the quantity moves by whole units.
    val quantityStep = if (product.minQuantity in 0.001..0.999) product.minQuantity else 1.0
    // Minus never goes below minQuantity, and plus has no upper bound; stock limits are left to
    // validation. With minQuantity 0.5 the step is 0.5, so 1,5 becomes 1 and later stops at 0,5.
    // Unparsable text restarts from minQuantity.
    quantityControls.add(outlinedButton("−") {
        // Commas are turned into dots because storefrontQuantity writes decimal commas.
        val current = quantity.text.replace(',', '.').toDoubleOrNull() ?: product.minQuantity
        quantity.text = storefrontQuantity(maxOf(product.minQuantity, current - quantityStep))
    }.apply { preferredSize = Dimension(40, 37) })
    quantityControls.add(quantity)
    quantityControls.add(outlinedButton("+") {
        val current = quantity.text.replace(',', '.').toDoubleOrNull() ?: product.minQuantity
        quantity.text = storefrontQuantity(current + quantityStep)
    }.apply { preferredSize = Dimension(40, 37) })
    quantityRow.add(quantityControls, BorderLayout.EAST)
    shell.body.add(quantityRow)
    // Each checkbox is paired with its add-on id so the cart action and updateTotal can rebuild
    // the selected set.
    val addOnChecks = mutableListOf<Pair<JCheckBox, Int>>()
    if (product.addOns.isNotEmpty()) {
        shell.body.add(vGap(14))
        shell.body.add(label("Дополнения", 13, PalColors.INK, true))
        shell.body.add(vGap(5))
        product.addOns.forEach { addOn ->
            JCheckBox(
                buildString {
                    append(addOn.name)
                    if (addOn.required) append(" · обязательно")
                    append(" · ")
                    append(formatPrice(addOn.price * addOn.quantity, product.currency))
                },
                selectedComponentIds.contains(addOn.id),
            ).apply {
                isOpaque = false
                font = palFont(11)
                foreground = PalColors.INK
                // Required add-ons are shown but disabled, so the user cannot change their checked
                // state.
                isEnabled = !addOn.required
                alignmentX = Component.LEFT_ALIGNMENT
                addOnChecks += this to addOn.id
                shell.body.add(this)
            }
        }
    }
    // Date, time, address and comment start from the cart-wide order draft in the snapshot. They
    // are created even when hidden, because the cart action saves all four.
    val dateField = storeTextField("ГГГГ-ММ-ДД").apply { text = snapshot.storeCartDeliveryDate }
    val timeField = storeTextField("ЧЧ:ММ").apply { text = snapshot.storeCartDeliveryTime }
    val addressField = JTextArea(snapshot.storeCartDeliveryAddress, 2, 36).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(12)
        border = BorderFactory.createEmptyBorder(8, 9, 8, 9)
    }
    val commentField = JTextArea(snapshot.storeCartComment, 2, 36).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(12)
        border = BorderFactory.createEmptyBorder(8, 9, 8, 9)
    }
    // The schedule row appears when either date or time is visible. A hidden field is replaced by
    // an empty transparent panel, so the two-column grid keeps the visible field in its own
    // column.
    if (
        storeFulfillmentFieldVisible(product.fulfillmentDatePolicy, product.requiresDate) ||
        storeFulfillmentFieldVisible(product.fulfillmentTimePolicy, product.requiresTime)
    ) {
        shell.body.add(vGap(14))
        val schedule = JPanel(GridLayout(1, 2, 8, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            if (storeFulfillmentFieldVisible(product.fulfillmentDatePolicy, product.requiresDate)) {
                add(fieldGroup(product.fulfillmentDateLabel, dateField))
            } else {
                add(JPanel().apply { isOpaque = false })
            }
            if (storeFulfillmentFieldVisible(product.fulfillmentTimePolicy, product.requiresTime)) {
                add(fieldGroup(product.fulfillmentTimeLabel, timeField))
            } else {
                add(JPanel().apply { isOpaque = false })
            }
        }
        shell.body.add(schedule)
    }
    // The address area and its optional hint appear only when the place policy makes the field
    // visible.
    if (storeFulfillmentFieldVisible(product.fulfillmentPlacePolicy, product.requiresAddress)) {
        shell.body.add(vGap(11))
        shell.body.add(fieldGroup(product.fulfillmentPlaceLabel, scrollPane(addressField).apply {
            border = lineBorder(PalColors.LINE, 14)
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        }))
        if (product.fulfillmentPlaceHint.isNotBlank()) {
            shell.body.add(vGap(3))
            shell.body.add(rawLabel(product.fulfillmentPlaceHint, 9, PalColors.MUTED))
        }
    }
    shell.body.add(vGap(11))
    shell.body.add(fieldGroup("Комментарий к заказу", scrollPane(commentField).apply {
        border = lineBorder(PalColors.LINE, 14)
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }))
    if (product.fulfillmentTerms.isNotBlank()) {
        shell.body.add(vGap(8))
        shell.body.add(ContentBodyText(product.fulfillmentTerms, 13, PalColors.MUTED))
    }
    // updateTotal fills both the total and the validation text; the validation text starts hidden.
    val total = label("", 19, PalColors.GREEN, bold = true)
    val validation = ContentBodyText("", 13, PalColors.DANGER).apply { isVisible = false }
    // An unparsable quantity makes the button do nothing. Otherwise the draft fields are saved to
    // the controller first. The dialog closes and onCart runs only when addStoreCartLine returns
    // true.
    val addButton = primaryButton(if (initialLine == null) product.orderActionLabel.ifBlank { "Добавить в корзину" } else "Сохранить изменения") {
        val q = quantity.text.replace(',', '.').toDoubleOrNull() ?: return@primaryButton
        val components = addOnChecks.filter { it.first.isSelected }.mapTo(linkedSetOf()) { it.second }
        controller.updateStoreCartOrderDraft(dateField.text, timeField.text, addressField.text, commentField.text)
        if (controller.addStoreCartLine(store.id, product, q, components)) {
            shell.dispose()
            onCart()
        }
    }.apply {
        name = "productCartAction"
        preferredSize = Dimension(230, 42)
    }
    // Recomputes price, tooltip and validation from the current field text. An unparsable quantity
    // counts as 0, so validation reports it and the button is disabled. storefrontUnitPrice is
    // called here only to show the winning rule and unit price; the total comes from
    // storefrontCartLineTotal, which prices the line again with add-ons.
    fun updateTotal() {
        val q = quantity.text.replace(',', '.').toDoubleOrNull() ?: 0.0
        val components = addOnChecks.filter { it.first.isSelected }.mapTo(linkedSetOf()) { it.second }
        val draftLine = PalStoreCartLine(store.id, product, q, components)
        val (unitPrice, activeRule) = storefrontUnitPrice(product, q, dateField.text, timeField.text)
        val detail = storefrontCartLineTotal(draftLine, dateField.text, timeField.text)
        total.text = "Итого: ${formatPrice(detail, product.currency)}"
        // The tooltip names the rule only when it has a non-blank label. Otherwise the tooltip
        // becomes null, which clears any earlier one.
        total.toolTipText = activeRule?.label
            ?.takeIf { it.isNotBlank() }
            ?.let { "Применено условие: $it; цена за единицу ${formatPrice(unitPrice, product.currency)}" }
        val draftError = storefrontProductValidation(product, q, dateField.text, timeField.text, addressField.text)
        validation.text = draftError.orEmpty()
        validation.isVisible = draftError != null
        addButton.isEnabled = draftError == null
    }
    // Listeners cover every input that changes the price or the validation. The comment field is
    // left out because neither depends on it.
    listOf(quantity, dateField, timeField).forEach {
        it.document.addDocumentListener(simpleDocumentListener { updateTotal() })
    }
    addressField.document.addDocumentListener(simpleDocumentListener { updateTotal() })
    addOnChecks.forEach { (checkbox, _) -> checkbox.addItemListener { updateTotal() } }
    // Capping height at the current preferred height stops the vertical BoxLayout from stretching
    // the footer, and the cap follows the total and validation lines as they change.
    object : JPanel(BorderLayout(0, 10)) {
        override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
    }.apply {
        background = PalColors.SURFACE
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, PalColors.LINE),
            BorderFactory.createEmptyBorder(12, 24, 16, 24),
        )
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(total)
            add(validation)
        }, BorderLayout.NORTH)
        add(addButton, BorderLayout.SOUTH)
        alignmentX = Component.LEFT_ALIGNMENT
        shell.body.add(this)
    }
    // Comments go in the centre of shell.content, and the product body is passed as sourceContent.
    // Opening a chat from the thread closes this reader. Owners get a configure action that runs
    // the store profile action and then reloads the thread.
    val commentsPanel = ArkCommentThreadPanel(
        controller = controller,
        openPath = storeProductCommentThreadPath(store.id, product.id),
        sourceTitle = product.name,
        configureLabel = if (store.isOwner) "Настроить магазин" else null,
        onConfigure = if (store.isOwner) { owner, reload ->
            showOwnStoreProfileAction(owner, controller)
            reload()
        } else null,
        afterOpenChat = shell::dispose,
        sourceContent = shell.body,
    ).apply {
        name = "productCommentsReader"
        border = BorderFactory.createEmptyBorder(18, 24, 18, 24)
    }
    shell.content.add(commentsPanel, BorderLayout.CENTER)
    // One first call fills in the total and the validation state before the dialog is shown.
    updateTotal()
    // The timer repaints the main image every 350 ms. It starts only once the reader is shown and
    // is stopped on close, so it does not keep firing after disposal.
    val primaryImageRefresh = Timer(350) { mainImage.repaint() }
    shell.onClose { primaryImageRefresh.stop() }
    shell.openAfterShown {
        primaryImageRefresh.start()
        commentsPanel.load()
    }
}

/**
 * Shows one image asset in a fixed-size dialog that does not scroll, with a larger maximum edge.
 * It falls back to the asset's thumbnail under the product tile cache key.
 */
private fun showStoreImageViewer(
    parent: Component,
    controller: DesktopController,
    store: PalStore,
    product: PalStoreProduct,
    asset: PalStoreAsset,
) {
    val shell = secondaryDialog(parent, product.name, 940, 840, scrollable = false)
    val image = StoreRemoteImagePanel(
        controller = controller,
        cacheKey = "store-product-zoom-${store.id}-${product.id}-${asset.id}",
        sourceUrl = asset.zoomImageUrl(),
        placeholder = Glyph.STORE,
        accent = parseHex(store.brandColor),
        overlayItems = product.overlaysFor(asset),
        cornerRadius = 20,
        crop = false,
        maximumEdge = 1_600,
        fallbackSourceUrl = asset.thumbnailImageUrl(),
        fallbackCacheKey = "store-product-tile-${store.id}-${product.id}",
    )
    shell.content.add(image, BorderLayout.CENTER)
    // The repaint timer follows the window: it starts when the window opens and stops when it
    // closes.
    val imageRefresh = Timer(300) { image.repaint() }
    shell.dialog.addWindowListener(object : java.awt.event.WindowAdapter() {
        override fun windowOpened(event: java.awt.event.WindowEvent) = imageRefresh.start()
        override fun windowClosed(event: java.awt.event.WindowEvent) = imageRefresh.stop()
    })
    shell.open()
}

/**
 * Stacks a small muted title above the component with a 5-pixel gap, left-aligned for the vertical
 * body layouts.
 */
private fun fieldGroup(title: String, component: java.awt.Component): JPanel =
    JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        add(label(title, 11, PalColors.MUTED, true))
        add(vGap(5))
        add(component)
    }

/**
 * A fixed 38-pixel height with unlimited width makes BoxLayout stretch the field horizontally
 * only. The client properties are FlatLaf hints for the placeholder and the rounded style.
 */
private fun storeTextField(placeholder: String) = JTextField().apply {
    font = palFont(12)
    preferredSize = Dimension(260, 38)
    maximumSize = Dimension(Int.MAX_VALUE, 38)
    putClientProperty("JTextField.placeholderText", placeholder)
    putClientProperty("FlatLaf.style", "arc: 15; margin: 5,9,5,9")
}

/**
 * A confirmed payment takes precedence over any order status, so a cancelled order with a
 * confirmed payment is green. Unknown statuses fall through to blue.
 */
internal fun orderStatusColor(order: PalStoreOrder): Color = when {
    order.paymentStatus == "confirmed" -> PalColors.GREEN
    order.status in setOf("cancelled", "rejected") -> PalColors.DANGER
    order.status in setOf("completed", "fulfilled") -> PalColors.GREEN
    else -> PalColors.BLUE
}

/**
 * Returns true only when the browser was launched. The URL must use https, and its host must equal
 * one of the two listed domains or be a subdomain of one, ending in a dot plus that domain. A
 * missing host becomes an empty string and fails. Any failure, such as a malformed URI or a browse
 * error, shows an error dialog and yields false.
 */
internal fun openTrustedCheckout(parent: Component, value: String): Boolean =
    runCatching {
        val uri = URI(value.trim())
        val host = uri.host?.lowercase().orEmpty()
        require(uri.scheme.equals("https", ignoreCase = true))
        require(host == "yookassa.ru" || host.endsWith(".yookassa.ru") || host == "yoomoney.ru" || host.endsWith(".yoomoney.ru"))
        require(Desktop.isDesktopSupported())
        Desktop.getDesktop().browse(uri)
    }.onFailure {
        UiDialogs.showMessageDialog(parent, "Не удалось открыть защищённую страницу ЮKassa.", "Оплата недоступна", JOptionPane.ERROR_MESSAGE)
    }.isSuccess

/**
 * Accepts http and https media links. Any rejection or browse failure shows an informational
 * message rather than an error.
 */
private fun openStoreMedia(parent: Component, value: String) {
    runCatching {
        val uri = java.net.URI(value)
        require(uri.scheme == "https" || uri.scheme == "http")
        require(Desktop.isDesktopSupported())
        Desktop.getDesktop().browse(uri)
    }.onFailure {
        UiDialogs.showMessageDialog(parent, "Медиа откроется после загрузки защищённой версии.", "Медиа магазина", JOptionPane.INFORMATION_MESSAGE)
    }
}

/**
 * A blank category keeps every product. sortedWith is stable, so pinned products move to the front
 * while each group keeps its incoming order.
 */
fun storefrontProducts(products: List<PalStoreProduct>, category: String): List<PalStoreProduct> =
    products
        .filter { category.isBlank() || it.category == category }
        .sortedWith(compareByDescending<PalStoreProduct> { it.isPinned })

/**
 * Does nothing for an empty cart. The first line's product supplies the fulfillment fields and
 * their labels, the validation, the button label and the currency of the total.
 */
internal fun showStoreCheckoutDialog(
    parent: Component,
    controller: DesktopController,
    snapshot: DesktopSnapshot,
    onOrdered: () -> Unit,
) {
    val lines = snapshot.storeCart
    val first = lines.firstOrNull() ?: return
    val product = first.product
    val shell = secondaryDialog(parent, "Оформление заказа", 610, 650)
    shell.body.add(label("Проверьте заказ", 22, PalColors.INK, bold = true))
    shell.body.add(vGap(4))
    shell.body.add(label("Позиций: ${lines.size}", 11, PalColors.MUTED))
    shell.body.add(vGap(13))
    // Row amounts are priced once, with the saved draft date and time, when the dialog is built.
    // Only the total below is recomputed as the fields change.
    lines.forEach { line ->
        val productLabel = line.product
        shell.body.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 28)
            add(rawLabel("${productLabel.name} · ${storefrontQuantity(line.quantity)} ${productLabel.unit}", 11, PalColors.INK), BorderLayout.WEST)
            add(label(formatPrice(storefrontCartLineTotal(line, snapshot.storeCartDeliveryDate, snapshot.storeCartDeliveryTime), productLabel.currency), 11, PalColors.INK, bold = true), BorderLayout.EAST)
        })
    }
    val dateField = storeTextField("ГГГГ-ММ-ДД").apply {
        text = snapshot.storeCartDeliveryDate
    }
    val timeField = storeTextField("ЧЧ:ММ").apply {
        text = snapshot.storeCartDeliveryTime
    }
    val addressField = JTextArea(snapshot.storeCartDeliveryAddress, 3, 36).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(12)
        border = BorderFactory.createEmptyBorder(8, 9, 8, 9)
    }
    val commentField = JTextArea(snapshot.storeCartComment, 3, 36).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(12)
        border = BorderFactory.createEmptyBorder(8, 9, 8, 9)
    }
    if (storeFulfillmentFieldVisible(product.fulfillmentDatePolicy, product.requiresDate)) {
        shell.body.add(vGap(12))
        shell.body.add(fieldGroup(product.fulfillmentDateLabel, dateField))
    }
    if (storeFulfillmentFieldVisible(product.fulfillmentTimePolicy, product.requiresTime)) {
        shell.body.add(vGap(12))
        shell.body.add(fieldGroup(product.fulfillmentTimeLabel, timeField))
    }
    if (storeFulfillmentFieldVisible(product.fulfillmentPlacePolicy, product.requiresAddress)) {
        shell.body.add(vGap(12))
        shell.body.add(fieldGroup(product.fulfillmentPlaceLabel, scrollPane(addressField).apply {
            border = lineBorder(PalColors.LINE, 14)
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        }))
    }
    shell.body.add(vGap(12))
    shell.body.add(fieldGroup("Комментарий к заказу", scrollPane(commentField).apply {
        border = lineBorder(PalColors.LINE, 14)
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }))
    val total = label("", 20, PalColors.GREEN, bold = true)
    // Sums every line priced for the current date and time, so a time-bounded rule can change the
    // total as the user types. Address and comment do not affect the price and have no listener.
    fun updateTotal() {
        val detailTotal = lines.sumOf { line ->
            storefrontCartLineTotal(line, dateField.text, timeField.text)
        }
        total.text = "К оплате: ${formatPrice(detailTotal, product.currency)}"
    }
    dateField.document.addDocumentListener(simpleDocumentListener { updateTotal() })
    timeField.document.addDocumentListener(simpleDocumentListener { updateTotal() })
    updateTotal()
    shell.body.add(vGap(14))
    shell.body.add(total)
    val message = label("", 10, PalColors.DANGER, bold = true)
    shell.body.add(vGap(4))
    shell.body.add(message)
    shell.body.add(Box.createVerticalGlue())
    // lateinit lets the click handler reach its own button so it can disable it and change its
    // label.
    lateinit var action: JButton
    action = primaryButton(product.orderActionLabel.ifBlank { "Подтвердить заказ" }) {
        // Validation checks only the first product. On failure it shows the message and returns
        // before anything is saved.
        val draftError = validateStoreOrderDraft(product, dateField.text, timeField.text, addressField.text)
        if (draftError != null) {
            message.text = draftError
            return@primaryButton
        }
        // The draft is stored in the controller before submission. The button is then locked,
        // which stops repeat clicks until the callback answers.
        controller.updateStoreCartOrderDraft(dateField.text, timeField.text, addressField.text, commentField.text)
        action.isEnabled = false
        action.text = "Оформляем…"
        controller.submitStoreOrder(dateField.text, timeField.text, addressField.text, commentField.text) { order ->
            if (order == null) {
                action.isEnabled = true
                action.text = product.orderActionLabel.ifBlank { "Подтвердить заказ" }
                message.text = "Заказ не сформирован. Проверьте подключение и данные."
            } else {
                shell.dispose()
                onOrdered()
                val number = order.number.ifBlank { "№${order.id}" }
                UiDialogs.showMessageDialog(
                    parent,
                    "Заказ $number появился в разделе «Мои покупки».",
                    "Заказ сформирован",
                    JOptionPane.INFORMATION_MESSAGE,
                )
            }
        }
    }.apply {
        alignmentX = Component.RIGHT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 43)
    }
    shell.body.add(action)
    shell.open()
}

/**
 * Formats with three decimals in the US locale, trims trailing zeros and then the dot, and finally
 * uses a decimal comma. So 2.5 gives 2,5, 3.0 gives 3, 0.0 gives 0, and 1.23456 gives 1,235.
 */
fun storefrontQuantity(value: Double): String = "%.3f".format(Locale.US, value)
    .trimEnd('0').trimEnd('.').replace('.', ',')

/**
 * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than its
 * binary expansion.
 */
private fun Double.storefrontDecimal(): BigDecimal = BigDecimal.valueOf(this)

/**
 * Picks the cheapest active price rule for the quantity at the reservation moment in the
 * business time zone; a blank or unparsable date falls back to the current instant.
 */
fun storefrontUnitPrice(
    product: PalStoreProduct,
    quantity: Double,
    reservationDate: String,
    reservationTime: String,
): Pair<Double, PalStorePriceRule?> {
    // Dates are parsed as ISO yyyy-MM-dd and times as ISO local times such as HH:mm. A blank time
    // means midnight. Any parse failure, including a bad time with a good date, falls back to now.
    val parsedAt = runCatching {
        val date = reservationDate.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) }
        if (date == null) {
            Instant.now()
        } else {
            val time = reservationTime.takeIf { it.isNotBlank() }?.let { LocalTime.parse(it) } ?: LocalTime.MIDNIGHT
            date.atTime(time).atZone(storefrontBusinessZone).toInstant()
        }
    }.getOrDefault(Instant.now())
    val basePrice = product.price.storefrontDecimal()
    var bestPrice = basePrice
    var bestRule: PalStorePriceRule? = null
    // The first eligible rule is taken even when it costs more than the base price. Later rules
    // replace it only when strictly cheaper, so ties keep the earlier rule. The base price wins
    // only when no rule is eligible.
    product.priceRules.forEach { rule ->
        if (!rule.active || rule.minQuantity != null && quantity.storefrontDecimal() < rule.minQuantity.storefrontDecimal()) {
            return@forEach
        }
        // A blank or unparsable bound counts as no bound. Both bounds are inclusive, because only
        // moments strictly before or after are excluded.
        val activeFrom = rule.activeFrom.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val activeTo = rule.activeTo.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (activeFrom != null && parsedAt < activeFrom || activeTo != null && parsedAt > activeTo) {
            return@forEach
        }
        // A fixed_price rule without a fixedPrice falls through to the discount path. Discounts
        // stack: base 100 with 10 percent and an amount of 5 gives 100 − 10 − 5 = 85. A result
        // below zero is clamped to 0. Dividing by 100 always ends, so divide needs no rounding
        // mode.
        val price = when {
            rule.type == "fixed_price" && rule.fixedPrice != null -> rule.fixedPrice.storefrontDecimal()
            else -> basePrice
                .subtract(rule.discountPercent?.let { basePrice.multiply(it.storefrontDecimal()).divide(BigDecimal("100")) } ?: BigDecimal.ZERO)
                .subtract(rule.discountAmount?.storefrontDecimal() ?: BigDecimal.ZERO)
        }.max(BigDecimal.ZERO).setScale(6, RoundingMode.HALF_UP)
        if (bestRule == null || price < bestPrice) {
            bestPrice = price
            bestRule = rule
        }
    }
    // Returns the unit price at six decimals with the chosen rule, or the base price and null when
    // no rule applied.
    return bestPrice.setScale(6, RoundingMode.HALF_UP).toDouble() to bestRule
}

/** Two-stage rounding: each line amount is rounded to cents before summation. */
private fun storefrontMainLineAmount(unitPrice: Double, quantity: Double): BigDecimal =
    unitPrice.storefrontDecimal().multiply(quantity.storefrontDecimal()).setScale(2, RoundingMode.HALF_UP)

private fun storefrontComponentLineAmount(price: Double, configuredQuantity: Double, lineQuantity: Double): BigDecimal =
    price.storefrontDecimal().multiply(
        configuredQuantity.storefrontDecimal().multiply(lineQuantity.storefrontDecimal())
            .setScale(3, RoundingMode.HALF_UP),
    ).setScale(2, RoundingMode.HALF_UP)

/**
 * A parent-line add-on is priced by its configured component quantity multiplied by
 * the chosen parent-line quantity.
 */
fun storefrontCartLineTotal(line: PalStoreCartLine, deliveryDate: String = "", deliveryTime: String = ""): Double {
    // The unit price is taken for the line quantity, so quantity tiers apply, and for the
    // reservation date and time, so dated rules apply; empty defaults mean the current moment. The
    // main amount is rounded to cents first, so 33.333333 × 3 = 99.999999 becomes 100.00. Then
    // each selected add-on's own rounded amount is added.
    val price = storefrontUnitPrice(line.product, line.quantity, deliveryDate, deliveryTime).first
    // Only add-ons whose ids appear in componentIds count. Ids that match no add-on are ignored.
    return line.product.addOns
        .filter { it.id in line.componentIds }
        .fold(storefrontMainLineAmount(price, line.quantity)) { total, addOn ->
            total.add(storefrontComponentLineAmount(addOn.price, addOn.quantity, line.quantity))
        }
        .setScale(2, RoundingMode.HALF_UP)
        .toDouble()
}

/**
 * The first failing check wins, in this order: availability, positive quantity, minimum, stock
 * when tracked, then the shared order-draft validation.
 */
private fun storefrontProductValidation(
    product: PalStoreProduct,
    quantity: Double,
    date: String,
    time: String,
    address: String,
): String? = when {
    !product.reservable -> "Эта позиция сейчас недоступна для заказа"
    quantity <= 0.0 -> "Укажите количество"
    // With minQuantity 0.5, a quantity of 0.3 gives the minimum message showing 0,5.
    quantity < product.minQuantity -> "Минимальный заказ: ${storefrontQuantity(product.minQuantity)} ${product.unit}"
    product.trackInventory && quantity > product.stockAvailable -> "Доступно только ${storefrontQuantity(product.stockAvailable)} ${product.unit}"
    else -> validateStoreOrderDraft(product, date, time, address)
}

/**
 * Stacks an optional struck-through previous price above the current price.
 */
fun storefrontPriceLabel(product: PalStoreProduct, size: Int): JPanel = JPanel().apply {
    isOpaque = false
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    // The previous price shows only when it is finite and above the current price. Its font is
    // three quarters of size but at least 12, so size 20 gives 15 and size 14 gives 12.
    val previous = product.originalPrice?.takeIf { it.isFinite() && it > product.price }
    previous?.let {
        add(label(formatPrice(it, product.currency), (size * 0.75).toInt().coerceAtLeast(12), PalColors.MUTED).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            font = font.deriveFont(mapOf(TextAttribute.STRIKETHROUGH to TextAttribute.STRIKETHROUGH_ON))
        })
    }
    add(label(formatPrice(product.price, product.currency), size, java.awt.Color(0x159957), bold = true).apply {
        alignmentX = Component.LEFT_ALIGNMENT
    })
}

/**
 * Lays the buttons out in a horizontal row with 6-pixel struts between them but none before the
 * first, inside a pane that scrolls only horizontally.
 */
fun storefrontNavigationStrip(buttons: List<JButton>): JScrollPane {
    val strip = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        border = BorderFactory.createEmptyBorder(5, 0, 2, 0)
        buttons.forEachIndexed { index, button ->
            if (index > 0) add(Box.createHorizontalStrut(6))
            add(button)
        }
    }
    return JScrollPane(strip).apply {
        border = null
        isOpaque = false
        viewport.isOpaque = false
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
        horizontalScrollBar.unitIncrement = 36
        // The 1-pixel preferred width leaves the strip's width to the parent layout, so extra
        // buttons are reached by scrolling rather than by widening the container. The height stays
        // fixed at 56.
        preferredSize = Dimension(1, 56)
        minimumSize = Dimension(1, 56)
    }
}

/**
 * The column count steps up at 650, 1020 and 1400 pixels, each threshold included. For example,
 * 1019 gives 2, 1020 gives 3, and 649 gives 1.
 */
fun storefrontColumns(detailWidth: Int): Int = when {
    detailWidth >= 1_400 -> 4
    detailWidth >= 1_020 -> 3
    detailWidth >= 650 -> 2
    else -> 1
}
