/*
 * Describes one managed invite link with a nullable expiry, usage limit and URL.
 */
package drabenor.windows.model

data class PalManagedInviteLink(
    val id: String,
    val title: String,
    val expiresAt: String?,
    val usageLimit: Long?,
    val uses: Long,
    val requestApproval: Boolean,
    val version: Long,
    val status: String,
    val url: String?
) {
    /**
     * Replaces the data-class default so that logs show no field, not even the URL.
     */
    override fun toString(): String = "PalManagedInviteLink([private])"
}
