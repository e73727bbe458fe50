package drabenor.windows.calls

/**
 * Adapter for receiveServerBatch; a null batch is forwarded unchanged and the receiver's Boolean
 * is returned.
 */
private class SafetyReceiveBatch(
    private val receiver: DesktopCallSafety
    ) : (
    DrabeNorCallMediaOwnership.Interval,
    DrabeNorCallProtectionBinding,
    DrabeNorCallResultInbox.Batch?
) -> Boolean {
    override fun invoke(
        interval: DrabeNorCallMediaOwnership.Interval,
        binding: DrabeNorCallProtectionBinding,
        batch: DrabeNorCallResultInbox.Batch?
    ): Boolean {
        return receiver.receiveServerBatch(interval, binding, batch)
    }
}
