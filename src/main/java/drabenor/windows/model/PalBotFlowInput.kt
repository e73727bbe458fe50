/*
 * Describes a flow text input by its placeholder and maximum length.
 */
package drabenor.windows.model

data class PalBotFlowInput(
    val placeholder: String,
    val maxLength: Int
)
