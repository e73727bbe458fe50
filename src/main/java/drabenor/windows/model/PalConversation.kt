package drabenor.windows.model

/**
 * Every field but id, kind and title has a default, so an instance can be built from those three
 * alone. A messageCount or addressedUnread of 0, or empty pinned fields, counts as real only when
 * the matching *Known flag is true. Null topicsEnabled, memberSendPermissions, memberActions or
 * canPinOwn means not provided, not false or empty. Data-class equality compares every field.
 */
data class PalConversation(
  val id: String,
  val kind: String,
  val title: String,
  val description: String = "",
  val avatar: PalAttachment? = null,
  val publicHandle: String? = null,
  val otherUser: PalUser? = null,
  val memberCount: Int = 0,
  val unread: Int = 0,
  val addressedUnread: Int = 0,
  val favorite: Boolean = false,
  val pinned: Boolean = false,
  val muted: Boolean = false,
  val blocked: Boolean = false,
  val canPost: Boolean = true,
  val lastMessage: PalMessage? = null,
  val updatedAt: String = "",
  val archived: Boolean = false,
  val blockedByMe: Boolean = false,
  val blockedByPeer: Boolean = false,
  // Role and management capability.
  val role: String = "member",
  val canManage: Boolean = false,
  val adminPermissions: Set<String> = emptySet(),
  val members: List<PalUser> = emptyList(),
  // Access mode, join policy and linked chat/channel coordinates.
  val accessMode: String = "public",
  val joinPolicy: String = "open",
  val linkedChatId: String? = null,
  val linkedChatTitle: String? = null,
  val linkedChatHandle: String? = null,
  val linkedChannelId: String? = null,
  val linkedChannelTitle: String? = null,
  val linkedChannelHandle: String? = null,
  // Comments and the auto-delete period.
  val commentsEnabled: Boolean = false,
  val autoDeletePeriod: String = "off",
  val miniMeEnabled: Boolean = false,
  val descriptionLinks: List<PalConversationDescriptionLink> = emptyList(),
  val adminAnonymous: Boolean = false,
  val pendingProposalCount: Int = 0,
  val lastReadSequence: Long? = null,
  val messageCount: Int = 0,
  val pinnedMessageCount: Int = 0,
  val pinnedMessage: PalMessage? = null,
  // Whether messageCount carries a real value.
  val messageCountKnown: Boolean = false,
  // Whether addressedUnread carries a real value.
  val addressedUnreadKnown: Boolean = false,
  // Whether the pinned message fields carry real values.
  val pinnedMessageStateKnown: Boolean = false,
  // null when not provided.
  val topicsEnabled: Boolean? = null,
  // null when not provided.
  val memberSendPermissions: Set<String>? = null,
  // null when not provided.
  val memberActions: Set<String>? = null,
  // null when not provided.
  val canPinOwn: Boolean? = null,
  // Slow mode interval in seconds; 0 means off.
  val slowModeSeconds: Int = 0,
  val slowModeDeadlineMs: Long = 0,
  val reactionPolicy: PalReactionPolicy? = null,
)
