/*
 * Pairs a flow button's identifier with its title.
 */
package drabenor.windows.model

data class PalBotFlowButton(
    val id: String,
    val title: String
)
