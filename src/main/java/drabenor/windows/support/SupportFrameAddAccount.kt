package drabenor.windows.support

/**
 * Forwards the name to receiver.addAccount and returns the new account.
 */
private class SupportFrameAddAccount(private val receiver: SupportFrame) : Function1<String, SupportAccount> {
  override fun invoke(name: String) = receiver.addAccount(name)
}
