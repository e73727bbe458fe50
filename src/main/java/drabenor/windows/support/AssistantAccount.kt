/*
 * Immutable bundle of the credentials and signature used for one assistant handle.
 */
package drabenor.windows.support

class AssistantAccount(
    val handle: String,
    val userId: String,
    val token: String,
    val signature: String,
)
