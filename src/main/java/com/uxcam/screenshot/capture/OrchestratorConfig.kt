package com.uxcam.screenshot.capture

/**
 * Configuration for the screenshot capture orchestrator
 */
data class OrchestratorConfig(
    val captureTimeoutMs: Long = 5000L,
    val fallbackTimeoutMs: Long = 3000L,
    val enableFallback: Boolean = true,
    val fallbackMaxWidth: Int = 1080,
    val fallbackMaxHeight: Int = 1920,
    val enableResourcePooling: Boolean = true,
    val maxPoolSizeBytes: Long = 100 * 1024 * 1024, // 100MB default
    val enableOcclusionProcessing: Boolean = true,
    val enableScrollDeltaCompensation: Boolean = true,
    val maxCompensationPx: Int = 100,
    val enableVelocityGating: Boolean = true,
    val velocityThresholdPxPerMs: Float = 1.25f,
    val gatingTimeoutMs: Long = 200L, // 200ms timeout
    val adaptiveIntervalsEnabled: Boolean = false,
    val bitmapPoolingEnabled: Boolean = true,
    val telemetryEnabled: Boolean = false,
    val syntheticCompensationEnabled: Boolean = false
)
