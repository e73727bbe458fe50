package drabenor.windows.support

/**
 * Forwards each case to receiver.approvalIsCurrent and returns its result.
 */
private class SupportFrameApprovalIsCurrent(private val receiver: SupportWorkspace) : Function1<SupportCase, Boolean> {
  override fun invoke(supportCase: SupportCase) = receiver.approvalIsCurrent(supportCase)
}
