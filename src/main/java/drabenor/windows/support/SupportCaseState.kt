/*
 * Holds a case's tracking fields, whose defaults describe a fresh, manually handled case with
 * status NEW.
 */
package drabenor.windows.support

data class SupportCaseState(
    val status: SupportCaseStatus = SupportCaseStatus.NEW,
    val note: String = "",
    val observedMessageId: String = "",
    val closedThroughSequence: Long = 0,
    val manual: Boolean = true,
    val revision: Long = 0,
    val approval: SupportApproval? = null,
)
