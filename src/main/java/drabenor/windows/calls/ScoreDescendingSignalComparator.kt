/*
 * Sorts signals from highest to lowest score by passing the arguments to compareValues in reverse;
 * equal scores compare as 0.
 */
package drabenor.windows.calls

internal class ScoreDescendingSignalComparator :
    Comparator<DrabeNorCallProtectionModel.Signal> {
    override fun compare(
        a: DrabeNorCallProtectionModel.Signal,
        b: DrabeNorCallProtectionModel.Signal
    ): Int = compareValues(b.score, a.score)
}
