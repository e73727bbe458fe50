/*
 * Links an id to optional thread, supplement and parent topic ids.
 */
package drabenor.windows.model

data class PalThreadCacheLink(val id: String, val threadId: String? = null, val supplementId: String? = null, val parentTopicId: String? = null)
