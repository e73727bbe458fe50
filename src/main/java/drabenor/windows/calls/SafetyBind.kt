package drabenor.windows.calls

/**
 * Two-argument variant that calls bind without passing any tag.
 */
private class SafetyBind(
    private val receiver: DesktopCallSafety
    ) : (DrabeNorCallMediaOwnership.Interval, DrabeNorCallProtectionBinding) -> Boolean {
    override fun invoke(
        interval: DrabeNorCallMediaOwnership.Interval,
        binding: DrabeNorCallProtectionBinding
    ): Boolean = receiver.bind(interval, binding)
}
