/*
 * Pairs a contact service name with the URL of that profile.
 */
package drabenor.windows.model

data class ParsedContactProfile(val service: String, val url: String)
