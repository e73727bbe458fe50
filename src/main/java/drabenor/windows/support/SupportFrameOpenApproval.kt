package drabenor.windows.support

/**
 * Forwards each case to receiver.openApproval and holds the frame strongly.
 */
private class SupportFrameOpenApproval(private val receiver: SupportFrame) : Function1<SupportCase, Unit> {
  override fun invoke(supportCase: SupportCase) = receiver.openApproval(supportCase)
}
