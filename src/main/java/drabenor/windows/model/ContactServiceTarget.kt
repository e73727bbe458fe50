/*
 * Holds a URL together with an optional MIME type, which defaults to null.
 */
package drabenor.windows.model

internal data class ContactServiceTarget(val url: String, val mimeType: String? = null)
