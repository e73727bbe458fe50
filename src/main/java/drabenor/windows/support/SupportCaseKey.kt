/*
 * Identifies a support case by account, user and conversation.
 */
package drabenor.windows.support

import java.security.MessageDigest

data class SupportCaseKey(
    val account: SupportAccount,
    val userId: String,
    val conversationId: String,
) {
    /**
     * Joins the three parts with NUL separators, hashes them with SHA-256 and yields 64 lowercase
     * hex characters.
     */
    fun storageKey(): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${account.handle}\u0000$userId\u0000$conversationId".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
