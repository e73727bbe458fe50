/*
 * Immutable record of one store asset: id, kind, main URL and title, with optional extras
 * defaulting to empty or false.
 */
package drabenor.windows.model

data class PalStoreAsset(
    val id: Int,
    val kind: String,
    val url: String,
    val title: String,
    val description: String = "",
    val isStarting: Boolean = false,
    val textOverlays: List<PalCardTextOverlay> = emptyList(),
    val thumbnailUrl: String = "",
    val detailUrl: String = "",
    val zoomUrl: String = "",
    val originalUrl: String = ""
)
