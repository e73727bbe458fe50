/*
 * Users and conversations found for one query and scope, both lists empty by default.
 */
package drabenor.windows.model

data class PalGlobalSearchResults(
    val query: String = "",
    val scope: PalSearchScope = PalSearchScope.ALL,
    val users: List<PalUser> = emptyList(),
    val conversations: List<PalConversation> = emptyList()
)
