/*
 * Picks a load mode for call-safety analysis from queue fill, analysis lag, power saving and
 * thermal status, and decides whether local audio may still be queued. acceptsLocalAudio takes a
 * mode, such as one from selectMode, with the same queue figures.
 */
package drabenor.windows.calls

internal object DrabeNorCallSafetyLoadGovernor {
    private const val THERMAL_MODERATE = 2
    private const val THERMAL_SEVERE = 3
    private const val CONSTRAINED_LAG_MILLIS = 300L
    private const val PROTECT_MEDIA_LAG_MILLIS = 700L
    private const val CONSTRAINED_QUEUE_UTILIZATION = 0.50
    private const val PROTECT_MEDIA_QUEUE_UTILIZATION = 0.80
    fun selectMode(queueDepth: Int, queueCapacity: Int, analysisLagMillis: Long, powerSaveMode: Boolean, thermalStatus: Int): DrabeNorCallSafetyLoadMode {
        // A non-positive capacity counts as full; depth 5 of 10 gives 0.5, which is CONSTRAINED.
        val utilization = if (queueCapacity <= 0) 1.0 else queueDepth.coerceAtLeast(0).toDouble() / queueCapacity
        // The severe branch is checked first, so any one PROTECT_MEDIA trigger wins.
        return when { powerSaveMode || thermalStatus >= THERMAL_SEVERE || analysisLagMillis >= PROTECT_MEDIA_LAG_MILLIS || utilization >= PROTECT_MEDIA_QUEUE_UTILIZATION -> DrabeNorCallSafetyLoadMode.PROTECT_MEDIA
            thermalStatus >= THERMAL_MODERATE || analysisLagMillis >= CONSTRAINED_LAG_MILLIS || utilization >= CONSTRAINED_QUEUE_UTILIZATION -> DrabeNorCallSafetyLoadMode.CONSTRAINED
            else -> DrabeNorCallSafetyLoadMode.NORMAL }
    }
    /**
     * Integer halving: capacity 7 admits only depths 0 to 2 when CONSTRAINED.
     */
    fun acceptsLocalAudio(mode: DrabeNorCallSafetyLoadMode, queueDepth: Int, queueCapacity: Int): Boolean =
        when (mode) { DrabeNorCallSafetyLoadMode.NORMAL -> true; DrabeNorCallSafetyLoadMode.CONSTRAINED -> queueDepth < queueCapacity / 2; DrabeNorCallSafetyLoadMode.PROTECT_MEDIA -> false }
}
