package drabenor.windows.model

/**
 * Private to this file. Data-class equality compares rank, order and value together.
 */
private data class RankedValue<T>(val rank: Int, val order: Int, val value: T)
