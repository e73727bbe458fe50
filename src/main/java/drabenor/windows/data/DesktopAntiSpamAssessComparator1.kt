/*
 * Orders assessments by riskScore, highest first: with scores 3 and 7, 7 sorts first.
 */
package drabenor.windows.data

import java.util.Comparator

class DesktopAntiSpamAssessComparator1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as DesktopAntiSpam.CategoryAssessment).riskScore, (a as DesktopAntiSpam.CategoryAssessment).riskScore)
}
