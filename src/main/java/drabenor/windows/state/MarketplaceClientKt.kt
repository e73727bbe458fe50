package drabenor.windows.state
