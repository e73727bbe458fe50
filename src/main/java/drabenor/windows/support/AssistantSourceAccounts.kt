/*
 * Loads an assistant account from a preferences source file opened read-only, accepting it only
 * after a chain of checks. The handle must be allowed and listed in the roster. The vault's active
 * account must have the same handle, ignoring case, and the stored binding must equal that
 * account's userId. Only then are the token and the roster's outgoing signature returned.
 */
package drabenor.windows.support

import java.io.File
import drabenor.windows.data.SessionVault

class AssistantSourceAccounts(private val source: File) : AssistantAccounts {
    override fun load(handle: String): AssistantAccount {
        assistantRequire(handle in assistantHandles, "ACCOUNT_NOT_ALLOWED")
        assistantRequire(source.isFile, "SOURCE_NOT_AVAILABLE")
        val root = AssistantReadOnlyPreferences(null, "", SupportPreferenceStore(source))
        val account = SupportAccount.from(handle)
        val roster = SupportAccountStore(root.node("support/roster"))
        assistantRequire(roster.accounts().contains(account), "ACCOUNT_DISCONNECTED")
        val accountPreferences = root.node("support/accounts/$handle")
        val vault = SessionVault(accountPreferences, handle)
        val summary = vault.activeAccountSummary() ?: throw SupportAssistantFailure("ACCOUNT_DISCONNECTED")
        assistantRequire(summary.handle.equals(handle, ignoreCase = true), "ACCOUNT_BINDING_MISMATCH")
        assistantRequire(
            accountPreferences.get("support_account_binding", "") == summary.userId,
            "ACCOUNT_BINDING_MISMATCH",
        )
        val token = vault.loadToken() ?: throw SupportAssistantFailure("ACCOUNT_DISCONNECTED")
        return AssistantAccount(handle, summary.userId, token, roster.settings(account).outgoingSignature())
    }
}
