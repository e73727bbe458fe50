/*
 * Builds the call-invite search results from local contacts and a global user list. It drops
 * excluded and duplicate ids, refreshes each contact with the global copy of its user, and ranks
 * contacts against the query. The global list is returned only when the input is ready and leaves
 * out anyone who is already a contact.
 */
package drabenor.windows.model

fun palCallInviteSearchResults(
    input: PalSearchInput,
    contacts: List<PalCallInviteContact>,
    globalUsers: List<PalUser>,
    excludedUserIds: Set<String>,
    callsOnly: Boolean = true,
): PalCallInviteSearchResults {
    val empty = input.normalized.isBlank()
    // A non-blank query whose input is not ready returns a default-constructed result. A blank
    // query still lists the contacts, but the global list stays empty.
    if (!input.ready && !empty) return PalCallInviteSearchResults()
    val global = globalUsers
        .filterNot { excludedUserIds.contains(it.id) }
        .distinctBy { it.id }
    val globalById = global.associateBy { it.id }
    val contactIds = contacts.mapTo(HashSet()) { it.user.id }
    val localContacts = contacts
        .asSequence()
        .filterNot { excludedUserIds.contains(it.user.id) }
        .distinctBy { it.user.id }
        .map { contact -> contact.copy(user = globalById[contact.user.id] ?: contact.user) }
        .mapNotNull { contact ->
            val rank = if (empty) 0 else palSearchMatchRank(
                input,
                contact.user.handle,
                contact.user.displayName,
                contact.names,
            )
            when {
                rank != null -> contact to rank
                // Contacts that also came back from the global search stay, ranked last.
                globalById.containsKey(contact.user.id) -> contact to Int.MAX_VALUE
                else -> null
            }
        }
        .sortedWith(
            compareBy<Pair<PalCallInviteContact, Int>> { it.second }
                .thenBy { normalizePalSearchText(it.first.names.firstOrNull() ?: it.first.user.displayName) },
        )
        .map { it.first }
        .toList()
    val results = PalCallInviteSearchResults(
        contacts = localContacts,
        global = if (input.ready) {
            // contactIds covers every contact, including excluded ones. With callsOnly set, a user
            // whose allowNonContactCalls is false is dropped.
            global.filter { user -> !contactIds.contains(user.id) && (!callsOnly || user.allowNonContactCalls) }
        } else {
            emptyList()
        },
    )
    return results
}
