package drabenor.windows.support

/**
 * Forwards to receiver.removeAccount and returns its Boolean result unchanged.
 */
private class SupportFrameRemoveAccount(private val receiver: SupportFrame) : Function1<SupportAccount,
    Boolean> {
  override fun invoke(account: SupportAccount) = receiver.removeAccount(account)
}
