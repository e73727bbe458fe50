package drabenor.windows.support

/**
 * Forwards each account to receiver.openConnection and holds the frame strongly.
 */
private class SupportFrameOpenConnection(private val receiver: SupportFrame) : Function1<SupportAccount,
    Unit> {
  override fun invoke(account: SupportAccount) = receiver.openConnection(account)
}
