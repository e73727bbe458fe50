/*
 * Phone providers, each with an id and a display title.
 */
package drabenor.windows.model

enum class RegistrationPhoneProvider(
 val id: String,
 val title: String,
) {
 VK("vk", "VK ID"),
 MAX("max", "MAX"),
 MTS("mts_id", "Mobile ID"),
 ;
 companion object {
  /**
   * Returns null for a null or unmatched id.
   */
  fun fromId(id: String?): RegistrationPhoneProvider? = entries.firstOrNull { it.id == id }
 }
}
