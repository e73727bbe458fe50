package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JPanel
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.parseStoreProduct
import drabenor.windows.state.DesktopController

class ArkServicesWorkspace(private val controller: DesktopController) : JPanel(), AutoCloseable {
    /**
     * Insertion order is kept, so the cart lists lines in the order they were added. Its size
     * feeds both the header count and the checkout button label.
     */
    private val storeCart = LinkedHashMap<Int, ArkCartLine>()

    private fun renderStorePage(
        catalog: JSONObject,
        ordersPage: JSONObject?,
        walletPage: JSONObject?,
        generation: Long,
        ownedPage: JSONObject?,
        error: String?,
    ) {
        // Missing arrays become empty ones, so the counts show 0 and the loops below do nothing.
        val stores = catalog.optJSONArray("stores") ?: JSONArray()
        val orders = ordersPage?.optJSONArray("orders") ?: JSONArray()
        @Suppress("UNUSED_VARIABLE")
        val kkcAccount = walletPage?.optJSONObject("wallet")
        val ownedStore = ownedPage?.optJSONObject("store")
        replaceContent(generation) {
            val page = this
            page.add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JPanel().apply {
                    isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(sectionHeading("Магазины и ККЦ"))
                    add(vGap(3))
                    add(label("Каталог: ${stores.length()} · покупки: ${orders.length()} · корзина: ${storeCart.size}", 12, PalColors.MUTED))
                }, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                    isOpaque = false
                    add(outlinedButton("Тариф Business") { this@ArkServicesWorkspace.showBusinessTariffDialog(controller) })
                    // The editor button appears only when the owned-store response carries a
                    // "store" object.
                    if (ownedStore != null) add(outlinedButton("Мой магазин") { this@ArkServicesWorkspace.showOwnedStoreEditor(controller, ownedStore) { refresh() } })
                    // The button stays visible but disabled while the cart is empty.
                    add(primaryButton("Корзина (${storeCart.size})") { showCheckout() }.apply { isEnabled = storeCart.isNotEmpty() })
                }, BorderLayout.EAST)
            })
            page.add(vGap(17))
            // The purchases section is left out entirely without orders. The catalog section is
            // always shown.
            if (orders.length() > 0) {
                page.add(sectionHeading("Мои покупки"))
                page.add(vGap(9))
                for (position in 0 until orders.length()) {
                    // Entries that are not objects are skipped rather than ending the list.
                    val order = orders.optJSONObject(position) ?: continue
                    val actions = mutableListOf<Pair<String, () -> Unit>>()
                    if (order.optBoolean("canPayWithYooKassa")) {
                        actions += "ЮKassa" to { this@ArkServicesWorkspace.payStoreOrderWithYooKassa(controller, order.optInt("id")) { refresh() } }
                    }
                    // The status check is offered only while a YooKassa payment is still pending
                    // or processing. It can appear alongside the pay action.
                    if (order.optString("paymentProvider") == "yookassa" && order.optString("paymentStatus") in setOf("pending", "processing")) {
                        actions += "Проверить оплату" to { mutateAndRefresh("/api/v1/stores/orders/${order.optInt("id")}/pay-yookassa/status", "POST", JSONObject()) }
                    }
                    // The store name comes from the nested store object if present, else from
                    // "storeName". Currency falls back to RUB.
                    page.add(dataCard("Заказ №${order.optInt("id")}", "${order.optJSONObject("store")?.optString("name", order.optString("storeName")) ?: order.optString("storeName")} · ${order.optString("status")}", listOf(formatServerTime(order.optString("createdAt")), formatMoney(order.optDouble("total"), order.optString("currency", "RUB")), order.optString("paymentStatus")), order.optString("comment"), actions))
                    page.add(vGap(8))
                }
                page.add(vGap(18))
            }
            page.add(sectionHeading("Каталог"))
            page.add(vGap(10))
            if (stores.length() == 0) page.add(emptyPanel("Магазины не найдены", "Каталог использует серверный индекс ПалКонт"))
            for (position in 0 until stores.length()) {
                val store = stores.optJSONObject(position) ?: continue
                val products = store.optJSONArray("products") ?: JSONArray()
                page.add(rawLabel(store.optString("name", "Магазин"), 16, PalColors.DEEP_BLUE, true))
                page.add(vGap(3))
                page.add(rawLabel(store.optString("description"), 11, PalColors.MUTED))
                page.add(vGap(8))
                for (productPosition in 0 until products.length()) {
                    val product = products.optJSONObject(productPosition) ?: continue
                    // org.json returns 0 when "id" is missing, so the comment thread path is then
                    // built with 0.
                    val productId = product.optInt("id")
                    val actions = mutableListOf<Pair<String, () -> Unit>>()
                    // A product without an "inStock" field counts as in stock. The same default is
                    // used for the availability text on the card.
                    if (product.optBoolean("inStock", true)) actions += "В корзину" to { addToCart(store, product) }
                    // Only the store owner gets the card presentation and text overlay editors.
                    if (store.optBoolean("isOwner") || ownedStore?.optInt("id") == store.optInt("id")) {
                        actions += "Оформление карточки" to { this@ArkServicesWorkspace.showStoreProductPresentation(controller, store.optInt("id"), parseStoreProduct(product)) { refresh() } }
                        actions += "Надписи" to { this@ArkServicesWorkspace.showProductTextOverlayEditor(controller, store, product) { refresh() } }
                    }
                    actions += "Комментарии" to { this@ArkServicesWorkspace.showArkCommentThread(controller, storeProductCommentThreadPath(store.optInt("id"), productId), product.optString("name", "Комментарии к товару")) }
                    actions += "Обсуждение" to { controller.arkObject("/api/v1/stores/${store.optInt("id")}/discussion/join", "POST", JSONObject()) { joined, joinError -> handleDiscussionJoin(joined, joinError) } }
                    page.add(dataCard(
                        product.optString("name", "Товар"),
                        "${formatMoney(product.optDouble("price"), product.optString("currency", "RUB"))} · ${product.optString("unit", "шт.")}",
                        listOf(product.optString("category"), if (product.optBoolean("inStock", true)) "В наличии" else "Нет в наличии", "Комментарии: ${product.optInt("commentCount")}"),
                        product.optString("shortDescription"),
                        actions,
                    ))
                    page.add(vGap(7))
                }
                page.add(vGap(15))
            }
        }
    }

}
