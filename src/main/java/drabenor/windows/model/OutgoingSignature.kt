/*
 * Adds the signature, normalized the same way as outgoing text, after a blank line, unless one of
 * the texts is blank or the signature is already there.
 */
package drabenor.windows.model

internal fun appendOutgoingSignature(
    value: PalNormalizedOutgoingText,
    signature: String,
): PalNormalizedOutgoingText {
    val plainSignature = normalizeOutgoingText(signature, emptyList()).text
    // Prevents signing twice: text "Hi\n\nBob" with signature "Bob" comes back unchanged.
    return if (value.text.isBlank() || plainSignature.isBlank() || value.text == plainSignature || value.text.endsWith("\n\n$plainSignature")) {
        value
    } else {
        // The signature goes at the end, so existing entity offsets stay valid.
        value.copy(text = "${value.text}\n\n$plainSignature")
    }
}
