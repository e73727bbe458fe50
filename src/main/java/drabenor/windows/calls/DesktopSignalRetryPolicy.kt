package drabenor.windows.calls

/**
 * Gives each signal type its attempt budget and decides when to retry.
 */
internal object DesktopSignalRetryPolicy {
    private const val DEFAULT_ATTEMPTS = 3
    private const val INVITE_ATTEMPTS = 5

    fun attempts(type: String): Int = if (type == "call.invite") INVITE_ATTEMPTS else DEFAULT_ATTEMPTS

    /**
     * Invites retry after attempt indexes 0 to 3; at index 4, 4 + 1 < 5 fails.
     */
    fun shouldRetryRecipientUnavailable(type: String, attemptIndex: Int): Boolean =
        type == "call.invite" && attemptIndex + 1 < attempts(type)
}
