package drabenor.windows.live

/**
 * Generated equals and hashCode compare these plane arrays by reference.
 */
private data class ConferenceI420Planes(
    val y: ByteArray,
    val u: ByteArray,
    val v: ByteArray,
)
