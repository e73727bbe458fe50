/*
 * Starts the support desktop client, but only when three launch conditions hold:
 * DRABENOR_SUPPORT_HOME is set, LOCALAPPDATA resolves to its "local" subfolder, and the
 * preferences factory property names SupportPreferencesFactory. If any condition fails, it shows a
 * launch error dialog instead. A single-instance guard is taken before any UI exists, so a second
 * launch brings the running frame to the front rather than opening another. The frame is then
 * built on the Swing thread with one DesktopController per stored account, and the guard is
 * released when the window closes or the build fails.
 */
package drabenor.windows.support

import com.formdev.flatlaf.FlatLightLaf
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.prefs.Preferences
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.UIManager
import drabenor.windows.SingleInstanceGuard
import drabenor.windows.data.SessionVault
import drabenor.windows.state.DesktopController
import drabenor.windows.swing.DesktopAppearanceSettings
import drabenor.windows.swing.palFont

object SupportMain {
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // requireNotNull throws when the variable is missing, and the outer catch turns that
            // into the shortcut dialog. canonicalFile resolves relative and ".." parts, so the
            // check below compares real paths.
            val root = File(requireNotNull(System.getenv("DRABENOR_SUPPORT_HOME"))).canonicalFile
            require(File(requireNotNull(System.getenv("LOCALAPPDATA"))).canonicalFile == File(root, "local").canonicalFile)
            // Every Preferences.userRoot call below must be served by the encrypted store, so any
            // other factory setting aborts the launch.
            require(System.getProperty("java.util.prefs.PreferencesFactory") == SupportPreferencesFactory::class.java.name)
            var frameRef = AtomicReference<SupportFrame?>()
            // A null result means another instance holds the guard, so main returns without any
            // window. Activation requests go through invokeLater and do nothing while frameRef is
            // still empty.
            val guard = SingleInstanceGuard.acquire(
                onActivate = { message ->
                    SwingUtilities.invokeLater { frameRef.get()?.activate() }
                }
            ) ?: return
            SwingUtilities.invokeLater {
                try {
                    DesktopAppearanceSettings.applyStoredPalette()
                    FlatLightLaf.setup()
                    UIManager.put("defaultFont", palFont(14))
                    UIManager.put("Component.arc", 18)
                    UIManager.put("Button.arc", 18)
                    val rosterRoot = Preferences.userRoot().node("support/roster")
                    val accounts = SupportAccountStore(rosterRoot)
                    // Each account gets its own controller backed by its own vault. The same
                    // controllerFor is passed as controllerFactory, so controllers the frame
                    // creates later are built identically.
                    val controllers = accounts.accounts().associateWith { account: SupportAccount -> controllerFor(accounts, account) }
                    val casesRoot = Preferences.userRoot().node("support/cases")
                    val frame = SupportFrame(
                        controllers,
                        SupportCaseStore(casesRoot),
                        accountStore = accounts,
                        controllerFactory = { account -> controllerFor(accounts, account) },
                        forgetSession = ::clearVault
                    )
                    // The reference is set before the frame is shown, so an activation arriving
                    // from then on reaches this frame.
                    frameRef.set(frame)
                    frame.addWindowListener(object : WindowAdapter() {
                        override fun windowClosed(event: WindowEvent?) {
                            // Releasing the guard only on windowClosed lets a new launch acquire
                            // it once this window is gone.
                            guard.close()
                        }
                    })
                    frame.isVisible = true
                    frame.startConnections()
                } catch (_: Exception) {
                    // If building the UI fails, the guard is still released, so a later launch is
                    // not blocked by this failed one.
                    guard.close()
                    JOptionPane.showMessageDialog(null, "Не удалось открыть ТехПоддержку. Защищённые данные сохранены.", "ТехПоддержка", JOptionPane.ERROR_MESSAGE)
                }
            }
        } catch (_: Exception) {
            JOptionPane.showMessageDialog(null, "Запустите приложение через ярлык «ТехПоддержка».", "ТехПоддержка", JOptionPane.ERROR_MESSAGE)
        }
    }

    /**
     * The node path depends only on the handle, so each call for the same account opens the same
     * node, and clearVault empties exactly the data the controller's vault uses.
     */
    private fun vaultFor(account: SupportAccount): SessionVault =
        SessionVault(Preferences.userRoot().node("support/accounts/${account.handle}"), account.handle)

    private fun controllerFor(accounts: SupportAccountStore, account: SupportAccount): DesktopController {
        val vault = vaultFor(account)
        return DesktopController(
            vault = vault,
            supportRole = false,
            outgoingSignature = { accounts.settings(account).outgoingSignature() }
        )
    }

    private fun clearVault(account: SupportAccount) {
        vaultFor(account).clear()
    }
}
