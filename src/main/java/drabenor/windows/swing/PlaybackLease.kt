package drabenor.windows.swing

/**
 * Allows actions only while the lease is open and holds at most one release callback. The first
 * close ends the lease and runs that callback.
 */
class PlaybackLease : AutoCloseable {
    private var active = true
    private var cleanup: (() -> Unit)? = null

    /**
     * The action runs under the lock, so close() waits for a running action to finish before
     * ending the lease.
     */
    @Synchronized
    fun runIfActive(action: () -> Unit): Boolean {
        if (!active) return false
        action()
        return true
    }

    // Only one release can be attached; a rejected one is run right away.
    fun attach(release: () -> Unit): Boolean {
        val accepted = synchronized(this) {
            if (active && cleanup == null) {
                cleanup = release
                true
            } else {
                false
            }
        }
        if (!accepted) release()
        return accepted
    }

    override fun close() {
        val release = synchronized(this) {
            // Returns from close() itself, so only the first call clears and runs the release.
            if (!active) return
            active = false
            cleanup.also { cleanup = null }
        }
        // Runs the release outside the lock, so a slow or re-entrant release cannot block
        // runIfActive or attach.
        release?.invoke()
    }
}
