package com.uxcam.screenshot.capture

/**
 * Single pipeline recommendation with confidence and reasoning
 */
data class PipelineRecommendation(
    val method: CaptureMethod,
    val confidence: Float,
    val reasons: List<String>,
    val estimatedPerformance: PerformanceProfile
)
