/*
 * Filters blog profiles down to squads, optionally only those the user belongs to, matching the
 * query case-insensitively against title, handle or description.
 */
package drabenor.windows.swing

import drabenor.windows.model.PalBlog

fun squadCatalogProfiles(
    profiles: List<PalBlog>,
    ownTeams: Boolean,
    query: String): List<PalBlog> {
        // A whitespace-only query trims to empty and so matches every squad that passes the other
        // checks.
        val term = query.trim()
        return profiles.filter { profile ->
            profile.isSquad &&
                (!ownTeams || profile.member) &&
                (term.isEmpty() ||
                    listOf(profile.title, profile.handle, profile.description)
                        .any { it.contains(term, true) })
        }
    }
