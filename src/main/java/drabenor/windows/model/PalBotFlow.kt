/*
 * Turns a bot-flow JSON reply into a PalBotFlowResult, checking button, value, input and text
 * bounds with require. A broken bound throws IllegalArgumentException, and a missing required key
 * makes the JSON getters throw.
 */
package drabenor.windows.model

import org.json.JSONObject

fun parseBotFlow(value: JSONObject): PalBotFlowResult {
    // If "screen" is missing or not an object, the result has no screen, and messageSent is never
    // read, so it stays false.
    val rawScreen = value.optJSONObject("screen") ?: return PalBotFlowResult(null)
    val buttonsJson = rawScreen.getJSONArray("buttons")
    require(buttonsJson.length() in 1..16)
    val buttons = List(buttonsJson.length()) { index ->
        val button = buttonsJson.getJSONObject(index)
        PalBotFlowButton(button.getString("id"), button.getString("title")).also {
            require(it.id.length in 1..40 && it.title.length in 1..100)
        }
    }
    // Button ids must be unique: two buttons with id "a" give one distinct id against two buttons,
    // so this check fails.
    require(buttons.map { it.id }.distinct().size == buttons.size)
    val valuesJson = rawScreen.getJSONObject("values")
    require(valuesJson.length() <= 4)
    val values = valuesJson.keys().asSequence().associateWith(valuesJson::getString)
    require(values.all { it.key.length <= 40 && it.value.length <= 80 })
    val rawInput = rawScreen.optJSONObject("input")
    val input = rawInput?.let {
        val placeholder = it.getString("placeholder")
        val maxLength = it.getInt("maxLength")
        require(maxLength in 1..3500)
        PalBotFlowInput(placeholder, maxLength)
    }
    val screen = PalBotFlowScreen(
        id = rawScreen.getString("id"),
        title = rawScreen.getString("title"),
        subtitle = rawScreen.optString("subtitle"),
        values = values,
        buttons = buttons,
        input = input,
    )
    // optString gives an empty subtitle when none is sent, which passes the 240 limit. The title
    // may be empty, but the id may not.
    require(screen.id.length in 1..40 && screen.title.length <= 120 && screen.subtitle.length <= 240)
    return PalBotFlowResult(screen, value.optBoolean("messageSent"))
}
