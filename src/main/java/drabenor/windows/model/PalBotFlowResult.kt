/*
 * Result of parseBotFlow: a screen, or null, and a messageSent flag that defaults to false.
 */
package drabenor.windows.model

data class PalBotFlowResult(
    val screen: PalBotFlowScreen?,
    val messageSent: Boolean = false,
)
