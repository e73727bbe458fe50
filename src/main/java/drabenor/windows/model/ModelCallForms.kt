/*
 * Every function forwards unchanged to the same-named helper with receiver and argument swapped,
 * so the rules for messages, attachments, stories, permissions, invitations and phone numbers are
 * decided there; these add only their own default arguments.
 */
package drabenor.windows.model

import java.io.File
import java.time.Instant
import org.json.JSONObject

// The other call form of model helpers that callers use both as extensions and as plain
// functions. They stand in their own file because both forms in one file clash on the JVM.

fun canSelectMessage(message: PalMessage): Boolean = message.canSelectMessage()

fun canCopyMessage(message: PalMessage): Boolean = message.canCopyMessage()

fun userFacingSaveName(attachment: PalAttachment): String = attachment.userFacingSaveName()

fun userFacingAttachmentName(attachment: PalAttachment): String = attachment.userFacingAttachmentName()

/**
 * A call without presentation passes "standard" from this form's own default, whatever the
 * counterpart's default is.
 */
fun userFacingAttachmentName(file: File, presentation: String = "standard"): String = file.userFacingAttachmentName(presentation)

fun isPreviewableMedia(attachment: PalAttachment): Boolean = attachment.isPreviewableMedia()

fun isImageMedia(attachment: PalAttachment): Boolean = attachment.isImageMedia()

fun isVideoMedia(attachment: PalAttachment): Boolean = attachment.isVideoMedia()

/**
 * Instant.now() is read afresh on each call, so checking many messages in a loop uses slightly
 * later instants unless the caller passes one now.
 */
fun isExpired(message: PalMessage, now: Instant = Instant.now()): Boolean = message.isExpired(now)

fun isAdminOnlyMembershipEvent(message: PalMessage): Boolean = message.isAdminOnlyMembershipEvent()

fun isActiveStory(story: PalStory, now: Instant = Instant.now()): Boolean = story.isActiveStory(now)

fun JSONObject.permissionKeys(field: String): Set<String> = permissionKeys(this, field)

fun String.parsePalConversationInvitation(): PalConversationInvitation? = parsePalConversationInvitation(this)

fun String.normalizeDrabeNorPhone(): String? = normalizeDrabeNorPhone(this)

fun PalConversation.canInviteConversationMembers(): Boolean = canInviteConversationMembers(this)

fun List<PalMessage>.messagesPlainText(): String = messagesPlainText(this)
