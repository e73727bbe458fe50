/*
 * Sorts conversations into root tabs: channels under CHANNELS, every other kind under CHATS, none
 * elsewhere.
 */
package drabenor.windows.model

fun PalConversation.belongsTo(destination: RootDestination): Boolean = when (destination) {
    RootDestination.CHATS -> kind != "channel"
    RootDestination.CHANNELS -> kind == "channel"
    else -> false
}
