package drabenor.windows.swing

/**
 * Bound reference: the returned lambda always reloads this same panel instance.
 */
private fun CommunityPagedPanel.reloadAction(): () -> Unit = this::reload
