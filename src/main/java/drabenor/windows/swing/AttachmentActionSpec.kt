/*
 * Pairs a button title with the resource name its icon loads from.
 */
package drabenor.windows.swing

data class AttachmentActionSpec(val title: String, val resource: String)
