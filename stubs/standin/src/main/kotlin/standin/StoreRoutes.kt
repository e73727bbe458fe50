// Stand-in (not part of the product): stores with products, product comments and the store
// discussion, carts placed as orders (buyer's purchases and the seller's received orders),
// marketplace listings with their buyer chats, and the read side of live sessions (ПалЭфир).
// No payment provider is connected here: paying is refused and no order is ever reported paid.
// Creating, starting or joining a live session needs the client's release proof, which only an
// installed signed image can give; such a request reaching this stand-in without it is refused.
// Products are managed in the seller's web cabinet, which this client does not have; the stand-in
// takes them at POST/PUT /api/v1/me/store/products[/{id}].
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.server.routing.Route
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

private const val LISTINGS_PER_USER = 5
private const val MARKETPLACE_PAGE = 20

fun storeRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    val live = server.live
    fun stores() = world.root("stores")
    fun orders() = world.root("storeOrders")
    fun listings() = world.root("marketplaceListings")
    fun liveSessions() = world.root("liveSessions")
    fun nextId(counter: String): Int = (world.root("storeCounters").optInt(counter) + 1).also { world.root("storeCounters").put(counter, it) }
    fun store(id: String): JSONObject = stores().optJSONObject(id) ?: notFound("Магазин не найден")
    fun ownedStore(userId: String): JSONObject? = stores().objects().firstOrNull { it.optString("ownerId") == userId }
    fun product(store: JSONObject, id: String): JSONObject = store.obj("products").optJSONObject(id) ?: notFound("Товар не найден")
    fun money(value: Any?): BigDecimal? = value?.toString()?.toBigDecimalOrNull()
    fun attachmentUrl(id: String): String = world.attachment(id)?.let { server.views.downloadUrl(it) }.orEmpty()

    /** The store's discussion group (its linked chat when one is set), created with the store owner. */
    fun discussion(store: JSONObject): JSONObject {
        store.text("linkedChatId").takeIf { it.isNotEmpty() }?.let(world::conversation)?.let { return it }
        store.text("discussionId").takeIf { it.isNotEmpty() }?.let(world::conversation)?.let { return it }
        val chat = world.createConversation("group", "Обсуждение: ${store.optString("name")}", store.getString("ownerId"), emptyList())
        store.put("discussionId", chat.getString("id"))
        world.changed()
        return chat
    }

    /** A product's comments are the thread of its card message in the store discussion. */
    fun productRoot(store: JSONObject, product: JSONObject): JSONObject {
        val chat = discussion(store)
        product.text("rootMessageId").takeIf { it.isNotEmpty() }?.let(world::message)?.let { return it }
        val root = world.appendMessage(chat, store.getString("ownerId"), JSONObject().put("text", product.optString("name")))
        product.put("rootMessageId", root.getString("id"))
        return root
    }

    fun productView(store: JSONObject, product: JSONObject): JSONObject {
        val base = money(product.opt("price")) ?: BigDecimal.ZERO
        val discount = money(product.opt("discountPrice"))
        val json = JSONObject(product.toString())
        json.remove("discountPrice")
        json.remove("rootMessageId")
        json.put("price", (discount ?: base).toDouble())
        if (discount != null) json.put("originalPrice", base.toDouble())
        json.put("commentCount", product.text("rootMessageId").takeIf { it.isNotEmpty() }?.let(world::message)?.let(world::replyCount) ?: 0)
        json.put("imageUrl", product.text("imageAttachmentId").takeIf { it.isNotEmpty() }?.let(::attachmentUrl).orEmpty())
        // An order reserves the product, so one in stock can be reserved (POST stores/orders checks the same).
        json.put("reservable", product.optBoolean("inStock", true))
        return json
    }

    fun storeView(store: JSONObject, viewerId: String): JSONObject {
        val owner = store.optString("ownerId") == viewerId
        val products = store.obj("products").objects()
            .sortedWith(compareByDescending<JSONObject> { it.optBoolean("isPinned") }.thenBy { it.optInt("id") })
            .map { productView(store, it) }
        val linked = store.text("linkedChatId").takeIf { it.isNotEmpty() }?.let(world::conversation)
        val channel = store.text("linkedChannelId").takeIf { it.isNotEmpty() }?.let(world::conversation)
        return JSONObject()
            .put("id", store.getInt("id"))
            .put("slug", "store-${store.getInt("id")}")
            .put("name", store.optString("name"))
            .put("description", store.optString("description"))
            .put("phone", store.optString("phone"))
            .put("websiteUrl", store.optString("websiteUrl"))
            .put("socialLinks", store.optJSONArray("socialLinks") ?: JSONArray())
            .put("backgroundColor", store.optString("backgroundColor").ifBlank { "#F0F4FA" })
            .put("logo", store.text("logoAttachmentId").takeIf { it.isNotEmpty() }?.let { JSONObject().put("id", it) } ?: JSONObject.NULL)
            .put("cover", store.text("coverAttachmentId").takeIf { it.isNotEmpty() }?.let { JSONObject().put("id", it) } ?: JSONObject.NULL)
            .put("logoUrl", store.text("logoAttachmentId").takeIf { it.isNotEmpty() }?.let(::attachmentUrl).orEmpty())
            .put("coverImageUrl", store.text("coverAttachmentId").takeIf { it.isNotEmpty() }?.let(::attachmentUrl).orEmpty())
            .put("linkedChatId", linked?.getString("id").orEmpty())
            .put("linkedChatTitle", linked?.optString("title").orEmpty())
            .put("linkedChannelId", channel?.getString("id").orEmpty())
            .put("linkedChannelTitle", channel?.optString("title").orEmpty())
            .put("linkedChannelHandle", channel?.optString("publicHandle").orEmpty())
            .put("isOwner", owner)
            .put("isAdmin", owner)
            .put("canEditProductCards", owner)
            .put("productCount", products.size)
            .put("categories", JSONArray(products.map { it.optString("category") }.filter(String::isNotBlank).distinct()))
            .put("products", JSONArray(products))
            .apply { store.optJSONObject("seller")?.let { put("seller", it).put("sellerProfile", it) } }
    }

    fun orderView(order: JSONObject, viewerId: String): JSONObject {
        val buyer = order.optString("buyerId") == viewerId
        val unpaid = order.optString("paymentStatus") != "paid"
        return JSONObject(order.toString())
            .put("role", if (buyer) "buyer" else "seller")
            .put("buyer", server.views.userById(order.optString("buyerId"), viewerId))
            .put("canPayWithYooKassa", buyer && unpaid)
            .put("canPayWithWallet", false)
    }

    fun requireOwnOrder(id: String, userId: String): JSONObject =
        orders().optJSONObject(id)?.takeIf { it.optString("buyerId") == userId } ?: notFound("Заказ не найден")

    // ---- stores ---------------------------------------------------------------------------

    api(server, Get, "/api/v1/stores") {
        val q = (query("query") ?: query("q") ?: "").trim().lowercase()
        synchronized(world) {
            val found = stores().objects().filter { store ->
                q.isEmpty() || store.optString("name").lowercase().contains(q) || store.optString("description").lowercase().contains(q)
            }.sortedBy { it.getInt("id") }.map { storeView(it, userId) }
            JSONObject().put("stores", JSONArray(found)).put("items", JSONArray(found)).put("hasMore", false)
        }
    }

    api(server, Get, "/api/v1/stores/{storeId}") {
        synchronized(world) { storeView(store(path("storeId")), userId) }
    }

    // The store at the top level (DrabeNorApiClient.ownedStore) and under "store" (the Ark editor).
    api(server, Get, "/api/v1/me/store") {
        synchronized(world) {
            val store = ownedStore(userId) ?: notFound("У вас пока нет магазина")
            storeView(store, userId).let { view -> JSONObject(view.toString()).put("store", view) }
        }
    }

    api(server, Put, "/api/v1/me/store") {
        synchronized(world) {
            val store = ownedStore(userId) ?: JSONObject().put("ownerId", userId).put("createdAt", now()).also {
                val id = nextId("store")
                it.put("id", id)
                stores().put(id.toString(), it)
            }
            val name = body.text("name").trim().ifBlank { store.optString("name") }.ifBlank { badRequest("Укажите название магазина", "invalid_name") }
            store.put("name", name)
            listOf("description", "phone", "websiteUrl", "backgroundColor").forEach { if (body.has(it)) store.put(it, body.text(it).trim()) }
            if (body.has("socialLinks")) store.put("socialLinks", body.optJSONArray("socialLinks") ?: JSONArray())
            for ((field, kinds) in listOf("linkedChatId" to setOf("group"), "linkedChannelId" to setOf("channel"))) {
                if (!body.has(field)) continue
                val id = body.text(field)
                if (id.isNotEmpty()) {
                    val chat = world.conversation(id)?.takeIf { it.optString("kind") in kinds } ?: notFound("Чат не найден")
                    if (!world.canManage(chat, userId)) forbidden("Привязать можно только свой чат или канал")
                }
                store.put(field, id)
            }
            for (field in listOf("logoAttachmentId", "coverAttachmentId")) {
                if (!body.has(field)) continue
                val id = body.text(field)
                if (id.isNotEmpty()) (world.attachment(id)?.takeIf { it.optString("ownerId") == userId } ?: notFound("Вложение не найдено")).put("public", true)
                store.put(field, id)
            }
            (body.optJSONObject("seller") ?: body.optJSONObject("sellerProfile"))?.let { store.put("seller", it) }
            store.put("updatedAt", now())
            world.changed()
            storeView(store, userId).let { view -> JSONObject(view.toString()).put("store", view) }
        }
    }

    fun saveProduct(request: Request, id: String?): JSONObject = with(request) {
        synchronized(world) {
            val store = ownedStore(userId) ?: notFound("Сначала создайте магазин")
            val product = if (id == null) JSONObject().put("id", nextId("product")).also { store.obj("products").put(it.getInt("id").toString(), it) }
            else product(store, id)
            val name = body.text("name").trim().ifBlank { product.optString("name") }.ifBlank { badRequest("Укажите название товара", "invalid_name") }
            val price = money(body.opt("price") ?: product.opt("price"))?.takeIf { it.signum() >= 0 } ?: badRequest("Укажите цену", "invalid_price")
            product.put("name", name).put("price", price.toPlainString())
            val texts = listOf("shortDescription", "fullDescription", "category", "unit", "sku", "kind", "fulfillmentType",
                "fulfillmentDatePolicy", "fulfillmentTimePolicy", "fulfillmentPlacePolicy", "fulfillmentTerms")
            texts.forEach { if (body.has(it)) product.put(it, body.text(it).trim()) }
            listOf("inStock", "requiresDate", "requiresTime", "requiresAddress").forEach { if (body.has(it)) product.put(it, body.optBoolean(it)) }
            if (body.has("minQuantity")) product.put("minQuantity", body.optDouble("minQuantity", 1.0))
            if (body.has("imageAttachmentId")) product.put("imageAttachmentId", body.text("imageAttachmentId"))
            world.changed()
            JSONObject().put("product", productView(store, product))
        }
    }
    api(server, Post, "/api/v1/me/store/products") { saveProduct(this, null) }
    api(server, Put, "/api/v1/me/store/products/{productId}") { saveProduct(this, path("productId")) }

    // Pinning, the gold frame and a discount; a discount change names the price it was made against.
    api(server, Patch, "/api/v1/stores/{storeId}/products/{productId}/presentation") {
        synchronized(world) {
            val store = store(path("storeId"))
            if (store.optString("ownerId") != userId) forbidden("Оформление меняет только владелец магазина")
            val product = product(store, path("productId"))
            if (body.has("isPinned")) product.put("isPinned", body.optBoolean("isPinned"))
            if (body.has("goldFrame")) product.put("goldFrame", body.optBoolean("goldFrame"))
            if (body.has("discountPrice")) {
                val base = money(product.opt("price")) ?: BigDecimal.ZERO
                val shown = money(product.opt("discountPrice")) ?: base
                if (money(body.opt("expectedPrice"))?.compareTo(shown) != 0) throw ApiError(409, "Цена товара изменилась. Обновите карточку.", "price_changed")
                if (body.isNull("discountPrice")) product.remove("discountPrice")
                else {
                    val discount = money(body.opt("discountPrice"))?.takeIf { it.signum() > 0 && it < base }
                        ?: badRequest("Цена со скидкой должна быть ниже исходной", "invalid_discount")
                    product.put("discountPrice", discount.toPlainString())
                }
            }
            world.changed()
            JSONObject().put("product", productView(store, product))
        }
    }

    api(server, Patch, "/api/v1/stores/{storeId}/products/{productId}/text-overlays") {
        synchronized(world) {
            val store = store(path("storeId"))
            if (store.optString("ownerId") != userId) forbidden("Надписи меняет только владелец магазина")
            val product = product(store, path("productId"))
            product.put("textOverlays", body.optJSONArray("textOverlays") ?: JSONArray())
            world.changed()
            JSONObject().put("product", productView(store, product))
        }
    }

    api(server, Post, "/api/v1/stores/{storeId}/discussion/join") {
        synchronized(world) {
            val chat = discussion(store(path("storeId")))
            world.addMember(chat, userId)
            server.views.conversation(chat, userId).put("conversationId", chat.getString("id"))
        }
    }

    fun commentThread(request: Request): JSONObject = with(request) {
        synchronized(world) {
            val store = store(path("storeId"))
            val product = product(store, path("productId"))
            val root = productRoot(store, product)
            val chat = discussion(store)
            world.addMember(chat, userId)
            server.commentThread("product", product.optString("name"), chat, root, userId, true, store.optString("ownerId") == userId)
        }
    }
    api(server, Post, "/api/v1/stores/{storeId}/products/{productId}/comments/thread") { commentThread(this) }
    api(server, Get, "/api/v1/stores/{storeId}/products/{productId}/comments") {
        commentThread(this).let { JSONObject().put("items", it.getJSONArray("messages")).put("hasMore", false) }
    }

    // ---- cart → orders --------------------------------------------------------------------

    api(server, Post, "/api/v1/stores/orders") {
        synchronized(world) {
            val key = body.text("idempotencyKey")
            orders().objects().firstOrNull { key.isNotEmpty() && it.optString("buyerId") == userId && it.optString("idempotencyKey") == key }
                ?.let { return@api JSONObject().put("order", orderView(it, userId)) }
            val store = store(body.optInt("storeId").toString())
            val items = (body.optJSONArray("items") ?: JSONArray()).objects()
            if (items.isEmpty()) badRequest("Корзина пуста", "empty_cart")
            val lines = items.map { item ->
                val product = product(store, item.optInt("priceItemId").toString())
                if (!product.optBoolean("inStock", true)) throw ApiError(409, "«${product.optString("name")}» нет в наличии", "out_of_stock")
                val quantity = BigDecimal(item.optDouble("quantity", 0.0).toString())
                if (quantity.toDouble() < product.optDouble("minQuantity", 1.0) || quantity.signum() <= 0) badRequest("Неверное количество: ${product.optString("name")}", "invalid_quantity")
                val unitPrice = money(product.opt("discountPrice")) ?: money(product.opt("price")) ?: BigDecimal.ZERO
                JSONObject()
                    .put("productId", product.getInt("id"))
                    .put("title", product.optString("name"))
                    .put("quantity", quantity.toDouble())
                    .put("unit", product.optString("unit", "шт."))
                    .put("unitPrice", unitPrice.toDouble())
                    .put("amount", (unitPrice * quantity).toDouble())
            }
            val id = nextId("order")
            val order = JSONObject()
                .put("id", id)
                .put("number", "З-%06d".format(id))
                .put("storeId", store.getInt("id"))
                .put("storeName", store.optString("name"))
                .put("buyerId", userId)
                .put("status", "new")
                .put("statusLabel", "Новый")
                .put("lines", JSONArray(lines))
                .put("total", lines.sumOf { BigDecimal(it.getDouble("amount").toString()) }.toDouble())
                .put("currency", "RUB")
                .put("deliveryDate", body.text("deliveryDate"))
                .put("deliveryTime", body.text("deliveryTime"))
                .put("deliveryAddress", body.text("deliveryAddress"))
                .put("comment", body.text("comment"))
                .put("createdAt", now())
                .put("paymentStatus", "unpaid")
                .put("paymentMethod", "")
                .put("idempotencyKey", key)
            orders().put(id.toString(), order)
            world.changed()
            JSONObject().put("order", orderView(order, userId))
        }
    }

    // The buyer's purchases and the orders received by the buyer's own store, newest first.
    api(server, Get, "/api/v1/me/store-orders") {
        synchronized(world) {
            val own = ownedStore(userId)?.getInt("id")
            val list = orders().objects()
                .filter { it.optString("buyerId") == userId || (own != null && it.optInt("storeId") == own) }
                .sortedByDescending { it.getInt("id") }
                .map { orderView(it, userId) }
            JSONObject().put("orders", JSONArray(list))
        }
    }

    api(server, Post, "/api/v1/stores/orders/{orderId}/pay-yookassa") {
        synchronized(world) { requireOwnOrder(path("orderId"), userId) }
        throw ApiError(503, "Оплата через ЮKassa на стенде недоступна: платёжный провайдер не подключён", "payment_provider_unavailable")
    }

    api(server, Post, "/api/v1/stores/orders/{orderId}/pay-wallet") {
        synchronized(world) { requireOwnOrder(path("orderId"), userId) }
        throw ApiError(409, "Оплата кошельком на стенде недоступна", "wallet_unavailable")
    }

    // Nothing is paid here: the status stays what the order has.
    for (method in listOf(Get, Post)) {
        api(server, method, "/api/v1/stores/orders/{orderId}/pay-yookassa/status") {
            synchronized(world) { JSONObject().put("order", orderView(requireOwnOrder(path("orderId"), userId), userId)) }
        }
    }

    // ---- marketplace ----------------------------------------------------------------------

    fun listingView(listing: JSONObject, viewerId: String): JSONObject {
        val owner = world.userById(listing.optString("ownerId"))
        val image = listing.text("attachmentId").takeIf { it.isNotEmpty() }?.let(::attachmentUrl).orEmpty()
        return JSONObject()
            .put("id", listing.getString("id"))
            .put("kind", listing.optString("kind"))
            .put("title", listing.optString("title"))
            .put("description", listing.optString("description"))
            .put("category", listing.optString("category"))
            .put("priceKopecks", listing.optLong("priceKopecks"))
            .put("priceUnit", listing.optString("priceUnit"))
            .put("city", listing.optString("city"))
            .put("phone", listing.optString("phone"))
            .put("thumbnailUrl", image)
            .put("imageUrl", image)
            .put("isOwner", listing.optString("ownerId") == viewerId)
            .put("isSynthetic", false)
            .put("ownerId", listing.optString("ownerId"))
            .put("ownerName", owner?.optString("displayName").orEmpty())
            .put("ownerHandle", owner?.optString("handle").orEmpty())
            .apply { if (listing.optString("ownerId") == viewerId) put("clientId", listing.optString("clientId")) }
    }

    fun listing(id: String): JSONObject = listings().optJSONObject(id) ?: notFound("Объявление не найдено")
    fun ownListing(id: String, userId: String): JSONObject =
        listing(id).takeIf { it.optString("ownerId") == userId } ?: forbidden("Это объявление другого пользователя")

    fun writeListing(listing: JSONObject, body: JSONObject, userId: String) {
        val title = body.text("title").trim().ifBlank { badRequest("Укажите название", "invalid_title") }
        val kind = body.text("kind").ifBlank { "product" }
        val price = body.optLong("priceKopecks", -1).takeIf { it >= 0 } ?: badRequest("Укажите цену", "invalid_price")
        val attachmentId = body.text("attachmentId").ifBlank { listing.text("attachmentId") }
        if (attachmentId.isEmpty()) badRequest("Добавьте фотографию товара или услуги", "photo_required")
        (world.attachment(attachmentId)?.takeIf { it.optString("ownerId") == userId || it.optBoolean("public") } ?: notFound("Фотография не найдена")).put("public", true)
        listing.put("title", title).put("kind", kind).put("priceKopecks", price).put("attachmentId", attachmentId)
            .put("sellerType", body.text("sellerType").ifBlank { "private" })
        listOf("description", "category", "priceUnit", "city", "phone").forEach { listing.put(it, body.text(it).trim()) }
        listing.put("updatedAt", now())
        world.changed()
    }

    api(server, Get, "/api/v1/marketplace") {
        val q = (query("query") ?: "").trim().lowercase()
        val mine = query("scope") == "mine"
        val offset = query("cursor")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        synchronized(world) {
            val all = listings().objects()
                .filter { !mine || it.optString("ownerId") == userId }
                .filter { q.isEmpty() || listOf("title", "description", "category", "city").any { field -> it.optString(field).lowercase().contains(q) } }
                .sortedByDescending { it.optString("createdAt") }
            val page = all.drop(offset).take(MARKETPLACE_PAGE)
            JSONObject()
                .put("items", JSONArray(page.map { listingView(it, userId) }))
                .put("nextCursor", if (offset + page.size < all.size) (offset + page.size).toString() else "")
                .put("ownCount", listings().objects().count { it.optString("ownerId") == userId })
                .put("maxPerUser", LISTINGS_PER_USER)
        }
    }

    api(server, Post, "/api/v1/marketplace") {
        synchronized(world) {
            val clientId = body.text("clientId").ifBlank { badRequest("Нет clientId", "invalid_request") }
            // A repeated create (lost answer) returns the listing made the first time.
            listings().objects().firstOrNull { it.optString("ownerId") == userId && it.optString("clientId") == clientId }
                ?.let { return@api JSONObject().put("item", listingView(it, userId)) }
            if (listings().objects().count { it.optString("ownerId") == userId } >= LISTINGS_PER_USER) {
                throw ApiError(409, "Можно разместить не больше $LISTINGS_PER_USER объявлений", "listing_limit")
            }
            val listing = JSONObject().put("id", newId()).put("ownerId", userId).put("clientId", clientId).put("createdAt", now())
            writeListing(listing, body, userId)
            listings().put(listing.getString("id"), listing)
            JSONObject().put("item", listingView(listing, userId))
        }
    }

    api(server, Get, "/api/v1/marketplace/{id}") {
        synchronized(world) { JSONObject().put("item", listingView(listing(path("id")), userId)) }
    }

    api(server, Put, "/api/v1/marketplace/{id}") {
        synchronized(world) {
            val listing = ownListing(path("id"), userId)
            writeListing(listing, body, userId)
            JSONObject().put("item", listingView(listing, userId))
        }
    }

    api(server, Delete, "/api/v1/marketplace/{id}") {
        synchronized(world) {
            ownListing(path("id"), userId)
            listings().remove(path("id"))
            world.changed()
            JSONObject().put("ok", true).put("id", path("id"))
        }
    }

    api(server, Get, "/api/v1/marketplace/{id}/seller") {
        synchronized(world) { JSONObject().put("user", server.views.userById(listing(path("id")).optString("ownerId"), userId)) }
    }

    fun chatView(listing: JSONObject, chat: JSONObject, viewerId: String): JSONObject {
        val conversation = world.conversation(chat.getString("conversationId")) ?: notFound("Чат не найден")
        val root = world.message(chat.getString("rootMessageId")) ?: notFound("Чат не найден")
        val replies = world.visibleMessages(conversation.getString("id"), root.getString("id"), viewerId)
        return JSONObject()
            .put("listingId", listing.getString("id"))
            .put("conversation", server.views.conversation(conversation, viewerId))
            .put("rootMessage", server.views.message(root, viewerId))
            .put("thread", server.views.fullThread(conversation, root, replies, canReply = true, canManage = false))
    }

    // A buyer's chat about a listing: a thread under a card message in the direct chat with the seller.
    api(server, Post, "/api/v1/marketplace/{id}/chat") {
        val (reply, sellerId, conversationId) = synchronized(world) {
            val listing = listing(path("id"))
            val sellerId = listing.optString("ownerId")
            if (sellerId == userId) badRequest("Это ваше объявление", "own_listing")
            val chats = listing.obj("chats")
            val chat = chats.optJSONObject(userId)?.takeIf { world.conversation(it.optString("conversationId")) != null } ?: run {
                val conversation = world.directBetween(userId, sellerId) ?: world.createConversation("direct", "", userId, listOf(sellerId))
                val root = world.appendMessage(conversation, userId, JSONObject().put("text", "Объявление: ${listing.optString("title")}"))
                JSONObject().put("conversationId", conversation.getString("id")).put("rootMessageId", root.getString("id")).put("createdAt", now())
                    .also { chats.put(userId, it); world.changed() }
            }
            Triple(chatView(listing, chat, userId), sellerId, chat.getString("conversationId"))
        }
        live.publish(sellerId, JSONObject().put("type", "conversation.changed").put("conversationId", conversationId).put("reason", "created")
            .put("conversation", synchronized(world) { server.views.conversation(world.conversation(conversationId)!!, sellerId) }))
        reply
    }

    api(server, Get, "/api/v1/marketplace/{id}/chats") {
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        synchronized(world) {
            val listing = ownListing(path("id"), userId)
            val all = listing.obj("chats").objects().filter { world.conversation(it.optString("conversationId")) != null }
                .sortedByDescending { it.optString("createdAt") }
            val page = all.drop(offset).take(MARKETPLACE_PAGE)
            JSONObject()
                .put("items", JSONArray(page.map { chatView(listing, it, userId) }))
                .put("nextOffset", if (offset + page.size < all.size) offset + page.size else JSONObject.NULL)
        }
    }

    // ---- live sessions (ПалЭфир) ------------------------------------------------------------

    api(server, Get, "/api/v1/live-sessions") {
        val limit = (query("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        synchronized(world) {
            val items = liveSessions().objects().sortedByDescending { it.optString("createdAt") }
            JSONObject().put("items", JSONArray(items.take(limit))).put("hasMore", items.size > limit)
        }
    }

    api(server, Get, "/api/v1/live-sessions/{sessionId}") {
        synchronized(world) { liveSessions().optJSONObject(path("sessionId")) ?: notFound("Эфир не найден") }
    }

    // The client sends these only with a release proof of an installed signed image; there is none here.
    val proofRequired: suspend Request.() -> Any? = {
        throw ApiError(403, "Требуется подтверждение подписанной сборки Windows", "windows_release_required")
    }
    api(server, Post, "/api/v1/live-sessions", handler = proofRequired)
    api(server, Post, "/api/v1/live-sessions/{sessionId}/start", handler = proofRequired)
    api(server, Post, "/api/v1/live-sessions/{sessionId}/join", handler = proofRequired)
}
