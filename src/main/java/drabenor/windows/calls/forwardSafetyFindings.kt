package drabenor.windows.calls

internal fun forwardSafetyFindings(
    manager: DesktopCallManager,
    findings: List<DesktopCallSafetyFinding>,
) {
            // Passes the list through as given, including an empty one.
            manager.handleSafetyFindings(findings)
        }
