/*
 * An imported contact with phones, phone hashes and optional profile links.
 */
package drabenor.windows.model

data class WindowsImportedContact(
    val name: String,
    val phones: List<String>,
    val phoneHashes: List<String>,
    val profileLinks: Map<String, String> = emptyMap()
)
