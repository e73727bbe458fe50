/*
 * Exercises store, cart, order, marketplace and live-session calls with one or two signed-in
 * controllers. Most server calls go through the controller's Ark bridge by way of the private ark
 * helper, which polls awaitSnapshot until the callback has answered. The two helper wraps
 * registration, vaults and controllers so that everything closes in reverse order. A seller first
 * saves a store with one product through openStore, and the buyer reaches it by its id, so each
 * test relies on the seller's calls finishing before the buyer acts.
 */
package drabenor.windows.state

import java.io.File
import java.util.UUID
import kotlin.io.path.createTempFile
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

import drabenor.windows.data.parseConversation
import drabenor.windows.model.PalMarketplaceChatsPage
import drabenor.windows.model.PalMarketplaceListing
import drabenor.windows.model.PalMarketplacePage
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalYooKassaCheckout
import drabenor.windows.swing.ArkServiceRequests
import drabenor.windows.swing.storePresentationChanges

/** Stores, cart and orders, marketplace and live sessions between people, through their controllers. */
class DesktopControllerStoresTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * Inside this class this member extension takes precedence over the top-level ark and returns
     * value and error as a pair instead of failing, so a test can assert on an error code. The
     * snapshot predicate ignores the snapshot and only waits for the callback to set result.
     */
    private fun DesktopController.ark(path: String, method: String = "GET", body: JSONObject? = null): Pair<JSONObject?, String?> {
        var result: Pair<JSONObject?, String?>? = null
        arkObject(path, method, body) { value, error -> result = value to error }
        awaitSnapshot(what = "$method $path") { result != null }
        return result!!
    }

    /** The seller's store as the Ark editor saves it, with one product from the seller's cabinet; returns the store id. */
    private fun DesktopController.openStore(name: String, product: JSONObject): Int {
        // The store is saved with PUT before the product is posted to it.
        val body = ArkServiceRequests.storeUpdateBody(name, "Выпечка к чаю", null, null, "+7 900 000-00-00", "", org.json.JSONArray(), null, null, "#FFF4E0", null)
        val store = assertNotNull(ark("/api/v1/me/store", "PUT", body).first, "store saved")
        assertNotNull(ark("/api/v1/me/store/products", "POST", product).first, "product saved")
        return store.getInt("id")
    }

    /**
     * The price travels as the text 1200; two units of it give the 2400.0 total checked in the
     * order test.
     */
    private val pie = JSONObject().put("name", "Пирог с вишней").put("price", "1200").put("unit", "шт.").put("category", "Пироги")

    private fun two(first: String, second: String, block: (DesktopController, DesktopController) -> Unit) {
        val a = registerAccount(first)
        val b = registerAccount(second)
        // Both controllers close before the vaults, the buyer's controller first.
        TestVault().use { one -> TestVault().use { other -> signedInController(one, a).use { x -> signedInController(other, b).use { y -> block(x, y) } } } }
    }

    @Test
    fun `a buyer browses a seller's store and comments on a product`() = two("pekar", "gost") { seller, buyer ->
        val storeId = seller.openStore("Пекарня Зои", pie)
        buyer.openStoreLink(storeId)
        val store = buyer.awaitSnapshot(what = "store detail") { s -> s.stores.any { it.id == storeId && it.products.isNotEmpty() } }
            .stores.first { it.id == storeId }
        assertEquals("Пекарня Зои" to listOf("Пирог с вишней"), store.name to store.products.map { it.name })

        // The product's comment thread lives under its store and product ids; single() fails if
        // the store shows more than one product.
        val path = "/api/v1/stores/$storeId/products/${store.products.single().id}/comments/thread"
        val thread = assertNotNull(buyer.ark(path, "POST", JSONObject()).first)
        buyer.sendMessage("Есть без косточек?", threadRootId = thread.getJSONObject("rootMessage").getString("id"),
            targetConversation = parseConversation(thread.getJSONObject("discussion")))
        seller.awaitSnapshot(what = "comment seen by the seller") {
            // Each poll of the outer wait sends a fresh thread request with its own nested wait,
            // until the returned messages contain the buyer's comment.
            seller.ark(path, "POST", JSONObject()).first?.getJSONArray("messages")?.toString()?.contains("Есть без косточек?") == true
        }
    }

    @Test
    fun `an order placed from the cart reaches the seller and stays unpaid`() = two("konditer", "pokupatel") { seller, buyer ->
        val storeId = seller.openStore("Кондитерская", pie)
        buyer.loadStoreDetail(storeId)
        val product = buyer.awaitSnapshot(what = "products") { s -> s.stores.any { it.id == storeId && it.products.isNotEmpty() } }
            .stores.first { it.id == storeId }.products.single()
        // Two units at 1200 each give the 2400.0 total asserted after the order is placed.
        assertTrue(buyer.addStoreCartLine(storeId, product, 2.0, emptySet()))
        var placed: PalStoreOrder? = null
        buyer.submitStoreOrder("", "", "ул. Садовая, 5", "Позвоните у двери") { placed = it }
        // The wait yields a snapshot, but let hands back the order that the callback captured.
        val order = assertNotNull(buyer.awaitSnapshot(what = "order") { !it.storeOrderSubmitting && placed != null }.let { placed })
        // Placing the order leaves the buyer's cart empty.
        assertEquals(2400.0 to emptyList(), order.total to buyer.snapshot.storeCart)

        var checkout: Result<PalYooKassaCheckout?>? = null
        buyer.payStoreOrderWithYooKassa(order.id) { checkout = Result.success(it) }
        buyer.awaitSnapshot(what = "payment answer") { checkout != null }
        // With no payment provider connected, the checkout comes back null and the error text says
        // so.
        assertNull(checkout!!.getOrNull())
        assertTrue(buyer.snapshot.errorMessage.orEmpty().contains("платёжный провайдер не подключён"))

        seller.refreshStoreOrders(silent = false)
        val received = seller.awaitSnapshot(what = "received order") { s -> s.storeOrders.any { it.id == order.id } }
            .storeOrders.first { it.id == order.id }
        assertEquals(listOf("Пирог с вишней"), received.lines.map { it.title })
        // The seller sees the order as unpaid and not payable through that provider.
        assertEquals("unpaid" to false, received.paymentStatus to received.canPayWithYooKassa)
    }

    @Test
    fun `the owner edits the store and a product card`() {
        val owner = registerAccount("vladelec")
        TestVault().use { vault ->
            signedInController(vault, owner).use { seller ->
                val storeId = seller.openStore("Сырная лавка", pie)
                seller.loadOwnedStore(force = true)
                // The store is taken from the snapshot only once it is flagged isOwner, the
                // owner's view that the card edit works on.
                val store = seller.awaitSnapshot(what = "owned store") { s -> s.stores.any { it.id == storeId && it.isOwner } }.stores.first { it.id == storeId }
                var saved: Pair<JSONObject?, String?>? = null
                seller.updateStoreProductPresentation(storeId, store.products.single().id, storePresentationChanges(store.products.single(), true, false, "900")) { value, error -> saved = value to error }
                // The wait checks the store list, not only the callback, so the assertion reads
                // the card as the snapshot shows it.
                val product = seller.awaitSnapshot(what = "card saved") { s -> saved != null && s.stores.first { it.id == storeId }.products.single().originalPrice != null }
                    .stores.first { it.id == storeId }.products.single()
                // Setting 900 keeps 1200 as the original price, and the card is pinned.
                assertEquals(Triple(true, 900.0, 1200.0), Triple(product.isPinned, product.price, product.originalPrice))
            }
        }
    }

    @Test
    fun `a marketplace listing is seen by another user who opens a chat with the seller`() = two("prodavec", "iskatel") { seller, buyer ->
        val photo: File = createTempFile("bike", ".png").toFile().apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        try {
            var uploaded: JSONObject? = null
            // The upload's id is put into the draft payload when the listing is saved.
            seller.arkUpload("/api/v1/attachments", photo, uploadId = UUID.randomUUID().toString()) { value, _ -> uploaded = value }
            seller.awaitSnapshot(what = "photo") { uploaded != null }
            val draft = MarketplaceDraft(UUID.randomUUID().toString(), "goods", "Велосипед городской", "Почти новый, три скорости", "Транспорт", "15000", "", "Казань", "+7 912 345-67-89")
            // A null validation means the draft counts as complete once a photo exists.
            assertNull(draft.validation(hasPhoto = true))
            var listing: PalMarketplaceListing? = null
            MarketplaceClient(seller).save(null, draft.payload(uploaded!!.getString("id"))) { value, _ -> listing = value }
            seller.awaitSnapshot(what = "listing") { listing != null }

            var page: PalMarketplacePage? = null
            MarketplaceClient(buyer).feed("велосипед", mine = false) { value, _ -> page = value }
            val seen = buyer.awaitSnapshot(what = "feed") { page != null }.let { page!!.items.single { it.id == listing!!.id } }
            // The price text 15000 comes back as 1,500,000 kopecks, 100 per unit, and the buyer is
            // not the owner.
            assertEquals(Triple("Велосипед городской", 1_500_000L, false), Triple(seen.title, seen.priceKopecks, seen.isOwner))

            var chatOpened = false
            MarketplaceClient(buyer).openChat(seen.id) { chat, _ -> chatOpened = chat != null }
            buyer.awaitSnapshot(what = "chat") { chatOpened }
            var chats: PalMarketplaceChatsPage? = null
            MarketplaceClient(seller).sellerChats(seen.id, 0) { value, _ -> chats = value }
            seller.awaitSnapshot(what = "seller chats") { chats != null }
            // Exactly one chat exists: the one the buyer just opened.
            assertEquals(1, chats!!.items.size)
        } finally {
            photo.delete()
        }
    }

    @Test
    fun `joining a live session ends at the release proof`() {
        val viewer = registerAccount("zritel")
        TestVault().use { vault ->
            signedInController(vault, viewer).use { controller ->
                assertEquals(0, controller.ark("/api/v1/live-sessions?feed=all&limit=30").first?.getJSONArray("items")?.length())
                // Joining a random session id is answered with an error code and no grant.
                val (grant, error) = controller.ark("/api/v1/live-sessions/${UUID.randomUUID()}/join", "POST",
                    JSONObject().put("requestId", "windows-live:join:${UUID.randomUUID()}"))
                assertNull(grant)
                assertEquals("windows_release_missing", error)
            }
        }
    }
}
