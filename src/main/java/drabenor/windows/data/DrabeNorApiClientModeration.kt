/*
 * Shares one lazily built moderation engine per process and refreshes it through a throttled sync
 * that fetches the signed policy, then posts the engine's state back.
 */
package drabenor.windows.data

/** The process's moderation engine: the client keeps its policy current, the call manager reads it. */
val desktopAntiSpam: DesktopAntiSpam by lazy { DesktopAntiSpam() }

/**
 * Fetches the signed moderation policy, hands it to [antiSpam] (which verifies it) and reports the
 * client's state. Without force it runs at most once per 15 minutes. Returns whether the policy was
 * accepted.
 */
suspend fun DrabeNorApiClient.ensureClientModerationOnline(
    token: String,
    force: Boolean,
    antiSpam: DesktopAntiSpam = desktopAntiSpam,
): Boolean {
    val now = System.currentTimeMillis()
    if (!force && now - moderationSyncedAt < MODERATION_SYNC_INTERVAL_MILLIS) return true
    val accepted = antiSpam.updatePolicy(arkObject(token, "/api/v1/moderation/client/policy"))
    arkObject(token, "/api/v1/moderation/client/attestation", "POST", antiSpam.clientState())
    // Stamped only after both requests return, so a throw leaves the next call free to retry; a
    // rejected policy still starts the 15-minute (900000 ms) wait.
    moderationSyncedAt = now
    return accepted
}

private const val MODERATION_SYNC_INTERVAL_MILLIS = 15 * 60 * 1_000L
