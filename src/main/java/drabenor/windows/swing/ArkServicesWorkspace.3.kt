package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.util.UUID
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

class ArkServicesWorkspace(
    private val controller: DesktopController
) : JPanel(), AutoCloseable {
    private val status = label("", 11, PalColors.MUTED)
    /**
     * Keyed by product id, so adding the same product again grows its line instead of adding a
     * second one. Insertion order is kept, so checkout lists lines in the order they were added.
     */
    private val storeCart = LinkedHashMap<Int, ArkCartLine>()

    private fun mutateAndRefresh(path: String, method: String, body: JSONObject, navigateConversation: Boolean = false) {
        // The status shows the saving state before the request starts, so it is visible while the
        // request runs.
        status.text = "Сохраняем…"
        status.foreground = PalColors.BLUE
        controller.arkObject(path, method, body) { result, error ->
            onMutationResult(this, navigateConversation, result, error)
        }
    }

    private fun loadMedia(currentGeneration: Long) {
        loadMediaPage(currentGeneration)
    }

    private fun loadStore(currentGeneration: Long) {
        loadStorePage(currentGeneration)
    }

    private fun loadLive(currentGeneration: Long) {
        loadLivePage(currentGeneration)
    }

    private fun loadProfile(currentGeneration: Long) {
        loadProfilePage(currentGeneration)
    }

    private fun loadModeration(currentGeneration: Long) {
        loadModerationPage(currentGeneration)
    }

    private fun loadChannels(currentGeneration: Long) {
        loadChannelsPage(currentGeneration)
    }

    private fun renderHistory(currentGeneration: Long) {
        renderHistoryPage(currentGeneration)
    }

    private fun loadMediaPage(currentGeneration: Long) {
        controller.arkObject(arkMediaManagementPath()) { mediaPage, error ->
            onMediaPageLoaded(this, currentGeneration, mediaPage, error)
        }
    }

    private fun loadStorePage(currentGeneration: Long) {
        controller.arkObject("/api/v1/stores?query=") { catalog, catalogError ->
            onStorePageLoaded(this, currentGeneration, catalog, catalogError)
        }
    }

    private fun addToCart(store: JSONObject, product: JSONObject) {
        val storeId = store.optInt("id")
        // A cart holds products of one store only. Adding from another store first asks to clear
        // the cart, and cancelling leaves the cart untouched and adds nothing.
        if (storeCart.values.any { it.storeId != storeId }) {
            if (!confirmAction(
                    this,
                    "Очистить корзину?",
                    "Один заказ может содержать товары только одного магазина."
                )
            ) {
                return
            }
            storeCart.clear()
        }
        val productId = product.optInt("id")
        val existing = storeCart[productId]
        if (existing != null) {
            // A repeat add grows the line by the product's minimum quantity, which defaults to 1.0
            // and is never below 0.01. With minQuantity 0.5, two adds give a quantity of 1.0.
            existing.quantity += product.optDouble("minQuantity", 1.0).coerceAtLeast(0.01)
        } else {
            storeCart[productId] = ArkCartLine(
                storeId = storeId,
                productId = productId,
                title = product.optString("name", "Товар"),
                price = product.optDouble("price"),
                currency = product.optString("currency", "RUB"),
                quantity = product.optDouble("minQuantity", 1.0).coerceAtLeast(0.01)
            )
        }
        controller.showNotice("Добавлено в корзину: " + product.optString("name", "товар"))
        refresh()
    }

    private fun showCheckout() {
        // An empty cart opens no dialog. This also keeps the first() calls below from throwing.
        if (storeCart.isEmpty()) return
        val shell = secondaryDialog(this, "Оформить заказ", 650, 690)
        val deliveryDate = JTextField()
        val deliveryTime = JTextField()
        val deliveryAddress = JTextArea(3, 36).apply {
            lineWrap = true
            wrapStyleWord = true
        }
        val comment = JTextArea(4, 36).apply {
            lineWrap = true
            wrapStyleWord = true
        }
        val statusLabel = label(
            "После создания заказа ПалКонт покажет доступные сервером способы оплаты.",
            12,
            PalColors.MUTED
        )
        storeCart.values.forEach { line ->
            val quantity = JTextField(line.quantity.toString(), 6)
            shell.body.add(
                JPanel(BorderLayout(8, 0)).apply {
                    isOpaque = false
                    maximumSize = Dimension(Integer.MAX_VALUE, 42)
                    add(label(line.title, 13, PalColors.INK, true), BorderLayout.CENTER)
                    add(quantity, BorderLayout.EAST)
                }
            )
            quantity.document.addDocumentListener(simpleDocumentListener {
                // Text that is not a number, or is zero or negative, leaves the line's quantity as
                // it was.
                quantity.text.toDoubleOrNull()?.takeIf { it > 0 }?.let { line.quantity = it }
            })
            shell.body.add(vGap(6))
        }
        // Sum of price times quantity over all lines, taken when the dialog opens. For example,
        // 100 × 2 plus 50 × 1 gives 250.
        val total = storeCart.values.sumOf { it.price * it.quantity }
        // Every line belongs to one store, so the first line's currency is used for the whole
        // total.
        val totalLabel = label("Итого: " + formatMoney(total, storeCart.values.first().currency), 16, PalColors.DEEP_BLUE, true)
        // The click handler refers to the button before it exists. It is assigned below, before
        // the dialog opens, so a click always finds it set.
        lateinit var submit: JButton
        val button = primaryButton("Создать заказ") {
            // Disabled before the request is sent, so a second click cannot post the same order
            // twice.
            submit.isEnabled = false
            val lines = JSONArray()
            storeCart.values.forEach {
                lines.put(
                    JSONObject()
                        .put("priceItemId", it.productId)
                        .put("quantity", it.quantity)
                        .put("componentIds", JSONArray())
                )
            }
            val body = JSONObject()
                .put("storeId", storeCart.values.first().storeId)
                .put("items", lines)
                .put("idempotencyKey", "store-order:" + UUID.randomUUID())
                .put("deliveryDate", deliveryDate.text.trim())
                .put("deliveryTime", deliveryTime.text.trim())
                .put("deliveryAddress", deliveryAddress.text.trim())
                .put("fulfillmentDate", deliveryDate.text.trim())
                .put("fulfillmentTime", deliveryTime.text.trim())
                .put("fulfillmentPlace", deliveryAddress.text.trim())
                .put("comment", comment.text.trim())
            controller.arkObject("/api/v1/stores/orders", "POST", body) { result, error ->
                onOrderSubmitted(submit, statusLabel, this, shell, result, error)
            }
        }
        button.maximumSize = Dimension(Integer.MAX_VALUE, 44)
        submit = button
        shell.body.add(vGap(8))
        shell.body.add(totalLabel)
        shell.body.add(vGap(14))
        shell.body.add(label("Дата исполнения", 12, PalColors.MUTED, true))
        shell.body.add(vGap(5))
        shell.body.add(deliveryDate)
        shell.body.add(vGap(10))
        shell.body.add(label("Время", 12, PalColors.MUTED, true))
        shell.body.add(vGap(5))
        shell.body.add(deliveryTime)
        shell.body.add(vGap(10))
        shell.body.add(label("Место или адрес", 12, PalColors.MUTED, true))
        shell.body.add(vGap(5))
        shell.body.add(JScrollPane(deliveryAddress))
        shell.body.add(vGap(10))
        shell.body.add(label("Комментарий", 12, PalColors.MUTED, true))
        shell.body.add(vGap(5))
        shell.body.add(JScrollPane(comment))
        shell.body.add(vGap(12))
        shell.body.add(statusLabel)
        shell.body.add(Box.createVerticalGlue())
        shell.body.add(submit)
        shell.open()
    }

    private fun loadLivePage(currentGeneration: Long) {
        controller.arkObject("/api/v1/live/config") { capabilities, error ->
            onLivePageLoaded(this, currentGeneration, capabilities, error)
        }
    }

    private fun loadProfilePage(currentGeneration: Long) {
        controller.arkObject("/api/v1/me/avatars") { avatarsPage, avatarError ->
            onProfilePageLoaded(this, currentGeneration, avatarsPage, avatarError)
        }
    }

    private fun loadModerationPage(currentGeneration: Long) {
        controller.arkArray("/api/v1/me/reports") { reports, reportsError ->
            onModerationPageLoaded(this, currentGeneration, reports, reportsError)
        }
    }

    private fun renderModeration(
        currentGeneration: Long,
        reports: JSONArray,
        decisions: JSONArray,
        queue: JSONArray,
        canModerate: Boolean
    ) {
        replaceContent(currentGeneration) { panel ->
            renderModerationPanel(canModerate, this, queue, reports, decisions, panel)
        }
    }
}
