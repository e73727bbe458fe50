/*
 * Holds one page of invite links with a cursor for the next page, plus two flags that default to
 * false when not given.
 */
package drabenor.windows.model

data class PalManagedInvitePage(
    val links: List<PalManagedInviteLink>,
    val nextCursor: String?,
    val historySupported: Boolean = false,
    val creatorsSupported: Boolean = false
) {
    /**
     * Each link prints through its own toString, which masks its fields.
     */
    override fun toString(): String =
        "PalManagedInvitePage(" +
            "links=$links, " +
            "nextCursor=$nextCursor, " +
            "historySupported=$historySupported, " +
            "creatorsSupported=$creatorsSupported" +
            ")"
}
