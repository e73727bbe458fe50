/*
 * Carries a bot's AI provider, model, revision, data notice and acceptance and availability flags.
 */
package drabenor.windows.model

data class PalBotAi(
    val provider: String,
    val model: String,
    val revision: String,
    val dataNotice: String,
    val accepted: Boolean,
    val available: Boolean
)
