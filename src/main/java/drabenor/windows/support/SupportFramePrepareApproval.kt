package drabenor.windows.support

/**
 * Forwards each key to receiver.prepareApproval and holds the frame strongly.
 */
private class SupportFramePrepareApproval(private val receiver: SupportFrame) : Function1<SupportCaseKey,
    Unit> {
  override fun invoke(key: SupportCaseKey) = receiver.prepareApproval(key)
}
