/*
 * Holds one store product as an immutable value: identity, pricing, stock, cover media,
 * fulfillment settings, comment counts and lists of assets, add-ons, price rules and overlays.
 * Only the first eight values are required, and several defaults are derived from parameters
 * declared before them.
 */
package drabenor.windows.model

/**
 * Defaults are evaluated in parameter order, so derived ones read values already supplied. With
 * inStock = false and no reservable, reservable is false. With requiresDate = true and no
 * fulfillmentDatePolicy, that policy is "required", while requiresTime left false gives a time
 * policy of "hidden". An explicit policy argument replaces the derived one even if it disagrees
 * with its flag.
 */
data class PalStoreProduct(
    val id: Int,
    val name: String,
    val shortDescription: String,
    val price: Double,
    val currency: String,
    val unit: String,
    val imageUrl: String,
    val inStock: Boolean,
    val itemId: Int = 0,
    val kind: String = "product",
    val category: String = "",
    val sku: String = "",
    val fullDescription: String = "",
    val minQuantity: Double = 1.0,
    val coverMediaId: Int? = null,
    val coverMediaKind: String = "",
    val coverMediaUrl: String = "",
    val coverMediaTileUrl: String = "",
    val coverMediaDetailUrl: String = "",
    val coverMediaZoomUrl: String = "",
    val reservable: Boolean = inStock,
    val trackInventory: Boolean = false,
    val stockAvailable: Double = 0.0,
    val requiresDate: Boolean = false,
    val requiresTime: Boolean = false,
    val requiresAddress: Boolean = false,
    val fulfillmentType: String = "custom",
    val fulfillmentTypeLabel: String = "Исполнение",
    val orderActionLabel: String = "Оформить заказ",
    val fulfillmentDatePolicy: String = if (requiresDate) "required" else "hidden",
    val fulfillmentDateLabel: String = "Дата исполнения",
    val fulfillmentTimePolicy: String = if (requiresTime) "required" else "hidden",
    val fulfillmentTimeLabel: String = "Время исполнения",
    val fulfillmentPlacePolicy: String = if (requiresAddress) "required" else "hidden",
    val fulfillmentPlaceLabel: String = "Место исполнения",
    val fulfillmentPlaceHint: String = "",
    val fulfillmentTerms: String = "",
    val commentCount: Int = 0,
    val unreadCommentCount: Int = 0,
    val assets: List<PalStoreAsset> = emptyList(),
    val addOns: List<PalStoreAddOn> = emptyList(),
    val priceRules: List<PalStorePriceRule> = emptyList(),
    val textOverlays: List<PalCardTextOverlay> = emptyList(),
    val originalPrice: Double? = null,
    val isPinned: Boolean = false,
    val goldFrame: Boolean = false
)
