package drabenor.windows.calls
