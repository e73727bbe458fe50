package drabenor.windows.calls

/**
 * Calls interval() on every invoke, so nothing is captured or cached here.
 */
private class IntervalSupplier(
    private val receiver: DesktopCallSafety
    ) : () -> DrabeNorCallMediaOwnership.Interval {
    override fun invoke(): DrabeNorCallMediaOwnership.Interval = receiver.interval()
}
