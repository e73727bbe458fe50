package drabenor.windows.model

/**
 * One event of a conversation's action log; actor and target may be absent.
 */
data class PalConversationAction(
    val id: String,
    val createdAt: String,
    val title: String,
    val category: String,
    val actor: PalActionPerson?,
    val target: PalActionPerson?,
    val details: List<PalActionDetail>,
) {
    // Only the category is shown; the other fields stay out of logs.
    override fun toString(): String = "PalConversationAction(category=$category)"
}
