/*
 * Holds one user's profile, privacy switches, verification flags and admin data as an immutable
 * value. Only id, handle and displayName must be supplied; every other field has a default.
 */
package drabenor.windows.model

/**
 * As a data class, equality and copy() cover every field, so two users with the same id but
 * different settings are not equal.
 */
data class PalUser(
    val id: String,
    val handle: String,
    val displayName: String,
    val gender: String = "unspecified",
    val online: Boolean = false,
    val accountTier: String = "free",
    val avatar: PalProfileAvatar = PalProfileAvatar(),
    val lastSeenAt: String = "",
    val bio: String = "",
    val allowNonContactCalls: Boolean = false,
    val allowContentCopy: Boolean = true,
    val globalSearchVisible: Boolean = true,
    val role: String = "member",
    val adminPermissions: Set<String> = emptySet(),
    val birthDate: String = "",
    val dating: PalDatingProfile = PalDatingProfile(),
    val phoneVerified: Boolean = false,
    val emailVerified: Boolean = false,
    val adminAnonymous: Boolean = false,
    val networkRouteWarning: Boolean = false,
    val accountTierExpiresAt: String? = null,
    val profileLinks: PalProfileLinks = PalProfileLinks(),
    val externalMentions: String = "everyone",
    val showSubscriptions: Boolean = false,
)
