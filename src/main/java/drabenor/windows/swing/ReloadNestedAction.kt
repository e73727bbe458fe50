package drabenor.windows.swing

/**
 * Bound to this receiver, so invoking it reloads this panel, not another.
 */
private fun CommunityPagedPanel.reloadNestedAction(): () -> Unit = this::reload
