package drabenor.windows.data

/** Локальный слепок сохранённого аккаунта. */
data class SavedDesktopAccount(
    val userId: String,
    val handle: String,
    val displayName: String,
)
