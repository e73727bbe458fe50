package drabenor.windows.support

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import drabenor.windows.state.DesktopController

private class SupportFrameWindowClosed(
  private val listener: AutoCloseable,
  private val frame: SupportFrame,
  private val account: SupportAccount,
  private val controller: DesktopController,
) : WindowAdapter() {
  /**
   * Runs after dispose: closes the listener, drops this account's login window, then cancels
   * device-approval login.
   */
  override fun windowClosed(event: WindowEvent?) {
          listener.close()
          frame.loginWindows.remove(account)
          controller.cancelDeviceApprovalLogin()
        }
}
