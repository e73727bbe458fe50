/*
 * Lists search scopes, each pairing an API value with a display title.
 */
package drabenor.windows.model

enum class PalSearchScope(val apiValue: String, val title: String) {
    ALL("all", "Везде"),
    CHATS("chats", "Чаты"),
    CHANNELS("channels", "Каналы"),
    PEOPLE("people", "Люди"),
}
