/*
 * Holds one step's plain text, HTML form, attached files and progress label.
 */
package drabenor.windows.data

import java.io.File

data class ExternalMessageStep(
    val text: String,
    val html: String,
    val files: List<File>,
    val progress: String,
)
