/*
 * Orders media items oldest first by comparing their createdAt values through compareValues.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMediaItem

class MediaCreatedAtAscending : java.util.Comparator<PalMediaItem> {
    override fun compare(a: PalMediaItem, b: PalMediaItem): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
