/*
 * Addresses one message in a conversation for sharing.
 */
package drabenor.windows.model

data class PalMessageReference(val conversationId: String, val messageId: String) {
  fun shareUrl(): String? =
    if (valid()) "https://messenger.example/c/$conversationId/m/$messageId" else null

  /**
   * Both ids must be 1-80 chars of [a-zA-Z0-9_-], else no share URL.
   */
  fun valid(): Boolean = listOf(conversationId, messageId).all { it.matches(Regex("[a-zA-Z0-9_-]{1,80}")) }
}
