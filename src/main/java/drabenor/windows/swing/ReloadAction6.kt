package drabenor.windows.swing

/**
 * Bound reference: each call of the lambda reloads this same panel.
 */
private fun CommunityPagedPanel.reloadAction(): () -> Unit = this::reload
