/*
 * Carries a post's channel and text plus optional media, product, trend and author details.
 */
package drabenor.windows.model

/**
 * Only postId, channelId, channelTitle and text are required; sourceKind defaults to publication,
 * the rest to null.
 */
data class PalThreadContext(
    val postId: String,
    val channelId: String,
    val channelTitle: String,
    val text: String,
    val sourceKind: String = "publication",
    val storyId: String? = null,
    val storeId: Int? = null,
    val productId: Int? = null,
    val mediaId: String? = null,
    val mediaKind: String? = null,
    val mediaPreview: PalAttachment? = null,
    val trendTargetKind: String? = null,
    val trendTargetId: String? = null,
    val previewAuthor: PalUser? = null
)
