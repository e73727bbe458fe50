/*
 * Orders media items by title without regard to case by comparing lowercased copies.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMediaItem

class MediaTitleAscending : java.util.Comparator<PalMediaItem> {
    override fun compare(a: PalMediaItem, b: PalMediaItem): Int {
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
