/*
 * Message actions as plain constants with no fields or behaviour; which apply, and how, is left to
 * the callers.
 */
package drabenor.windows.model

enum class MessageAction {
    RETRY_LOCAL,
    DISCARD_LOCAL,
    SELECT,
    PIN,
    REPLY,
    REPLY_WITH_QUOTE,
    QUOTE_SHARE,
    SUPPLEMENT,
    DISCUSSION,
    SHARE,
    VIEWERS,
    REACTION_USERS,
    COPY,
    EDIT,
    MOVE,
    CLOSE_POLL,
    REPORT,
    SENDER_SAFETY,
    DELETE,
    ALL_REACTIONS,
    OPEN_SOURCE,
    SAVE_ATTACHMENTS,
}
