package drabenor.windows.calls

/**
 * Function-typed adapter for bind; a null tag is forwarded as is.
 */
private class SafetyBindWithTag(
    private val receiver: DesktopCallSafety
    ) : (DrabeNorCallMediaOwnership.Interval, DrabeNorCallProtectionBinding, String?) -> Boolean {
    override fun invoke(
        interval: DrabeNorCallMediaOwnership.Interval,
        binding: DrabeNorCallProtectionBinding,
        tag: String?
    ): Boolean = receiver.bind(interval, binding, tag)
}
