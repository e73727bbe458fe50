/*
 * Carries a post's text, attachments and author; source fields default to null, forwardedBy to
 * empty, sourceIsDirect to false.
 */
package drabenor.windows.model

data class PalExternalPost(
    val text: String,
    val attachments: List<PalAttachment>,
    val author: String,
    val contentSource: PalMessage? = null,
    val authorHandle: String? = null,
    val sourceReference: PalMessageReference? = null,
    val forwardedBy: String = "",
    val sourceIsDirect: Boolean = false
)
