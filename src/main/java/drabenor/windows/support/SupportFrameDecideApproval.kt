package drabenor.windows.support

/**
 * Passes key, comment and decision unchanged to receiver.decideApproval.
 */
private class SupportFrameDecideApproval(private val receiver: SupportFrame) : Function3<SupportCaseKey, String,
    SupportDecision, Unit> {
  override fun invoke(key: SupportCaseKey, comment: String, decision: SupportDecision) =
    receiver.decideApproval(key, comment, decision)
}
