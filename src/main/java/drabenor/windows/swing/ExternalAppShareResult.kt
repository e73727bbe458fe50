/*
 * Outcomes of a share attempt, from an opened draft or app down to clipboard-only.
 */
package drabenor.windows.swing

enum class ExternalAppShareResult {
    DRAFT_OPENED,
    FILES_OPENED,
    MEDIA_READY,
    PREVIEW_BUSY,
    CAPTION_OCCUPIED,
    SHARE_CANCELLED,
    CAPTION_INCOMPLETE,
    LINK_OPENED,
    PASTE_OPENED,
    COPIED_ONLY
}
