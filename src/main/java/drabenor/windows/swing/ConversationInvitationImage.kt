package drabenor.windows.swing

import java.awt.image.BufferedImage

import drabenor.windows.data.ExternalMessageStep
import drabenor.windows.model.parsePalConversationInvitation

/** Renders a valid conversation invitation URL as a black-on-white QR code image. */
fun conversationInvitationImage(url: String): BufferedImage {
    // Throws IllegalArgumentException unless the URL parses as a conversation invitation.
    require(parsePalConversationInvitation(url) != null)
    val matrix = deviceQrMatrix(url)
    // Uses a whole-number scale that aims for about 768 pixels and is never below 1. A 33-module
    // matrix gives scale 23 and a 759-pixel image.
    val scale = (768 / matrix.width).coerceAtLeast(1)
    val size = matrix.width * scale
    return BufferedImage(size, size, BufferedImage.TYPE_INT_RGB).also { image ->
        for (y in 0 until size) for (x in 0 until size) image.setRGB(x, y, if (matrix[x / scale, y / scale]) 0x000000 else 0xffffff)
    }
}

/** Saves the invitation QR code as an attachment and pairs it with the title and URL as message text. */
fun conversationInvitationShareStep(url: String, title: String): ExternalMessageStep {
    val image = conversationInvitationImage(url)
    val saved = writeClipboardImageAttachment(image)
    // The text is the title, then the URL on a second line. The saved QR image is the only
    // attachment.
    return ExternalMessageStep("$title\n$url", "", listOf(saved.file), "")
}
