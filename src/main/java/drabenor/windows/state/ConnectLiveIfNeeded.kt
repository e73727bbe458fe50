package drabenor.windows.state

// Connects live updates only when they are not already connected and a
// signed-in session with an API client exists.
internal fun DesktopController.connectLiveIfNeeded() {
    // Repeated calls never reconnect while liveConnected stays true.
    if (!liveConnected && session != null && api != null) connectLiveUpdates()
}
