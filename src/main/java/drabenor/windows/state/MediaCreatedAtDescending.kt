/*
 * Orders media items newest first by comparing createdAt with the two arguments swapped.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMediaItem

class MediaCreatedAtDescending : java.util.Comparator<PalMediaItem> {
    override fun compare(a: PalMediaItem, b: PalMediaItem): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
