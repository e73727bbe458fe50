package drabenor.windows.calls

/**
 * Separates a plain one-to-one media interval from a room-bound group interval.
 */
internal enum class DrabeNorCallMediaKind { DIRECT, GROUP }
