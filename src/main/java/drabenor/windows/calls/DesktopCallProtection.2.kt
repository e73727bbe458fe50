package drabenor.windows.calls

import drabenor.windows.data.DesktopAntiSpam

/**
 * Converts the shared protection model's result into a desktop assessment,
 * led by the category with the highest risk score.
 */
fun desktopCallAssessment(
    result: DrabeNorCallProtectionModel.Assessment,
    text: String,
    hasMemory: Boolean,
): DesktopAntiSpam.Assessment {
    // Severity follows the stage: danger is critical; caution is high once the score reaches
    // reviewThreshold, medium below it; any other stage is low.
    val categories = result.categories.map { category ->
        DesktopAntiSpam.CategoryAssessment(
            category = category.category,
            riskScore = category.riskScore,
            severity = when (category.stage) {
                "danger" -> "critical"
                "caution" -> if (category.riskScore >= category.reviewThreshold) "high" else "medium"
                else -> "low"
            },
            reviewThreshold = category.reviewThreshold,
            observeThreshold = category.observeThreshold,
            warningThreshold = category.warningThreshold,
            signals = category.signals.map { signal ->
                DesktopAntiSpam.Signal(
                    category = category.category,
                    code = signal.code,
                    score = signal.score,
                    explanation = if (signal.directThreat) {
                        "Возможная прямая угроза"
                    } else {
                        "Признак риска в разговоре"
                    },
                )
            },
        )
    }
    // maxBy throws on an empty category list; on equal scores the first category wins.
    val strongest = categories.maxBy { it.riskScore }
    // Signals from every category are kept, not only the strongest one's.
    val signals = categories.flatMap { it.signals }
    val fingerprint = result.fingerprint

    // All thresholds come from the strongest category, with threshold set to its reviewThreshold.
    return DesktopAntiSpam.Assessment(
        category = strongest.category,
        riskScore = strongest.riskScore,
        severity = strongest.severity,
        contentFingerprint = fingerprint,
        signals = signals,
        text = text,
        reviewThreshold = strongest.reviewThreshold,
        rulesVersion = result.modelVersion,
        rulesDigest = result.modelDigest,
        categoryAssessments = categories,
        observeThreshold = strongest.observeThreshold,
        warningThreshold = strongest.warningThreshold,
        hasCallMemory = hasMemory,
    )
}
