/*
 * Orders signals by the supplied comparator first, and compares their code values only when that
 * comparator reports a tie.
 */
package drabenor.windows.calls

internal class CodeThenSignalComparator(
    private val thenBy: Comparator<DrabeNorCallProtectionModel.Signal>
) : Comparator<DrabeNorCallProtectionModel.Signal> {
    override fun compare(
        a: DrabeNorCallProtectionModel.Signal,
        b: DrabeNorCallProtectionModel.Signal
    ): Int {
        val primary = thenBy.compare(a, b)
        return if (primary != 0) primary else compareValues(a.code, b.code)
    }
}
