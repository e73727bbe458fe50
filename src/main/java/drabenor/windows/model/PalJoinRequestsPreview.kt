/*
 * Lists join-request users with a count that may be inexact.
 */
package drabenor.windows.model

internal data class PalJoinRequestsPreview(
    val users: List<PalUser>,
    val count: Long,
    val exact: Boolean = true,
) {
    /**
     * Adds "+" when not exact, so a count of 20 with exact false gives "20+".
     */
    val countLabel: String
        get() = count.toString() + if (exact) "" else "+"
}
