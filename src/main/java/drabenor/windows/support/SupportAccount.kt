/*
 * Represents a support account by its normalized handle; the companion holds three fixed accounts,
 * and from() builds others from validated input. title gives display names for the known handles
 * and "@handle" otherwise.
 */
package drabenor.windows.support

data class SupportAccount private constructor(val handle: String) {
    val title: String
        get() = when (handle) {
            "drabenor" -> "ПалКонт"
            "support" -> "Поддержка"
            "palcity" -> "ПалСити"
            else -> "@$handle"
        }

    override fun toString(): String = "@$handle"

    companion object {
        val DRABENOR = SupportAccount("drabenor")
        val SUPPORT = SupportAccount("support")
        val PALCITY = SupportAccount("palcity")
        val entries = listOf(DRABENOR, SUPPORT, PALCITY)

        fun from(input: String): SupportAccount {
            // "  @DrabeNor " becomes "drabenor". Equality is by handle, so from("@support") equals
            // SUPPORT.
            val normalized = input.trim().removePrefix("@").lowercase()
            // Input is already lowercased, so this allows 3 to 32 letters, digits, underscores,
            // dots or hyphens; "@ab" fails as too short.
            require(normalized.matches(Regex("[a-z0-9_.-]{3,32}"))) {
                "Логин: от 3 до 32 латинских букв, цифр, точек, дефисов или подчёркиваний."
            }
            return SupportAccount(normalized)
        }
    }
}
