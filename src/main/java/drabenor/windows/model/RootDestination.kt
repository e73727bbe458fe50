/*
 * Top-level destinations with Russian titles.
 */
package drabenor.windows.model

enum class RootDestination(val title: String) {
    CHATS("Чаты"),
    CHANNELS("Каналы"),
    STORES("Магазины"),
    BLOGS("Сквад"),
    MEDIA("Медиатека");

    companion object {
        /**
         * Differs from the declaration order by moving STORES to the end.
         */
        val navigationOrder = listOf(CHATS, CHANNELS, BLOGS, MEDIA, STORES)
    }
}
