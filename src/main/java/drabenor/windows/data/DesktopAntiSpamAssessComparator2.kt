/*
 * Sorts Signal elements by score in descending order, because compareValues gets its arguments
 * swapped.
 */
package drabenor.windows.data

import java.util.Comparator

class DesktopAntiSpamAssessComparator2<T> : Comparator<T> {
            override fun compare(a: T, b: T): Int = compareValues((b as DesktopAntiSpam.Signal).score, (a as DesktopAntiSpam.Signal).score)
        }
