/*
 * Resolves an assistant handle to its loaded AssistantAccount credentials.
 */
package drabenor.windows.support

interface AssistantAccounts {
    fun load(handle: String): AssistantAccount
}
