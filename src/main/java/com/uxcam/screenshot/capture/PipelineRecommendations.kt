package com.uxcam.screenshot.capture

/**
 * Collection of pipeline recommendations with primary and alternatives
 */
data class PipelineRecommendations(
    val primaryRecommendation: PipelineRecommendation,
    val alternatives: List<PipelineRecommendation>,
    val deviceProfile: CaptureCapabilityProfile
)
