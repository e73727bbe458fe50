/*
 * A bot-flow screen checked by parseBotFlow, with its text, values, buttons and optional input.
 */
package drabenor.windows.model

data class PalBotFlowScreen(
    val id: String, val title: String, val subtitle: String,
    val values: Map<String, String>,
    val buttons: List<PalBotFlowButton>, val input: PalBotFlowInput?,
)
