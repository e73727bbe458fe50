/*
 * Builds invitation text: it cleans the inviter name, puts it into a translated description, then
 * appends a translated join line with the link.
 */
@file:JvmName("DrabeNorInvitationTextKt")

package drabenor.windows.localization

fun buildDrabeNorInvitation(
    inviterDisplayName: String,
    link: String,
    translate: (String) -> String = { it },
): DrabeNorInvitationText {
    // For example, "  Ann\n  Lee " becomes "Ann Lee"; cutting at 80 characters may leave a
    // trailing space, which trimEnd removes.
    val safeName = inviterDisplayName
        .trim()
        .replace(Regex("\\s+"), " ")
        .take(80)
        .trimEnd()
        .ifBlank { translate("Пользователь ПалКонт") }
    val description = translate(
        "%@ приглашает вас в ПалКонт — российский многофункциональный мессенджер."
    ).replace("%@", safeName)
    val join = translate("Присоединиться: %@").replace("%@", link)
    return DrabeNorInvitationText(description, "$description $join", link)
}
