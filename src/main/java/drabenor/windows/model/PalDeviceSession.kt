/*
 * Immutable record of one device session, where deviceId and lastSeenAt may be null.
 */
package drabenor.windows.model

data class PalDeviceSession(
    val id: String,
    val createdAt: String,
    val deviceId: String?,
    val platform: String,
    val deviceName: String,
    val lastSeenAt: String?,
    val current: Boolean
)
