package drabenor.windows.localization

/** Text that can re-apply its translation when the selected language changes. */
internal interface DesktopLocalizableText {
    /**
     * Runs on every language change, so it may run many times on one object.
     */
    fun refreshTranslation()
}
