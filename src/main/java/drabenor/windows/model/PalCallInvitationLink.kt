package drabenor.windows.model

data class PalCallInvitationLink(val sessionId: String, val inviterId: String, val token: String) {
    val url: String get() = "https://invite.example/call/$sessionId/$inviterId#$token"
    /**
     * Prints no fields, so logging this object keeps the token out.
     */
    override fun toString(): String = "PalCallInvitationLink([private])"
}
