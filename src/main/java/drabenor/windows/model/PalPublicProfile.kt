package drabenor.windows.model

/**
 * In portraits, distinctBy keeps the first entry, so the current avatar wins over a custom avatar
 * with the same id.
 */
internal data class PalPublicProfile(
    val user: PalUser,
    val avatars: List<PalProfileAvatar> = emptyList(),
    val contactPhone: String? = null
) {
    // The user's current avatar first, then custom avatars with an id, without duplicates.
    val portraits: List<PalProfileAvatar>
        get() = (listOf(user.avatar) + avatars.filter { it.kind == "custom" && !it.id.isNullOrBlank() })
            .distinctBy { it.id ?: "default:${it.key}" }
}
