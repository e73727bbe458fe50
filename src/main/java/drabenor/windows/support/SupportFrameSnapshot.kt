package drabenor.windows.support

import drabenor.windows.state.DesktopSnapshot

/**
 * Forwards each account to receiver.snapshot and holds the workspace strongly.
 */
private class SupportFrameSnapshot(private val receiver: SupportWorkspace) : Function1<SupportAccount,
    DesktopSnapshot> {
  override fun invoke(account: SupportAccount) = receiver.snapshot(account)
}
