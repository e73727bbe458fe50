package drabenor.windows.model

// Non-administrators can only be granted the "pin_messages" permission.
internal fun editedAdminPermissions(
    original: Set<String>,
    displayed: Set<String>,
    selected: Set<String>,
    administrator: Boolean
): Set<String> = if (administrator) {
    // Keeps permissions the editor did not display; displayed ones follow the selection.
    original - displayed + selected
} else {
    selected intersect setOf("pin_messages")
}
