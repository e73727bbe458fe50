package drabenor.windows.calls

/** Ссылка на DesktopCallManager.directAudioNetworkPermits. */
internal class DirectAudioPermitsReference(
    private val receiver: DesktopCallManager,
) : suspend () -> Boolean {
    /**
     * Suspends until the manager answers and returns its result unchanged.
     */
    override suspend operator fun invoke(): Boolean =
        receiver.directAudioNetworkPermits()
}
