/*
 * Holds one page of marketplace chats with a nullable offset for the following page.
 */
package drabenor.windows.model

data class PalMarketplaceChatsPage(val items: List<PalMarketplaceChat>, val nextOffset: Int?)
