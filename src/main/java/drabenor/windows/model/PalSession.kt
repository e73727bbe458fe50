/*
 * Bundles a token string with its user as one session value.
 */
package drabenor.windows.model

data class PalSession(val token: String, val user: PalUser)
