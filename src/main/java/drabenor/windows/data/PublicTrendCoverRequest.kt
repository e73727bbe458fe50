package drabenor.windows.data

/**
 * Has no members and, being private, is unreachable outside this file.
 */
private object PublicTrendCoverRequest
