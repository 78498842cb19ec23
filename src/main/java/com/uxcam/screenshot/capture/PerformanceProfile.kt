package com.uxcam.screenshot.capture

/**
 * Performance characteristics of a capture method
 */
data class PerformanceProfile(
    val averageCaptureTimeMs: Long = 50L,
    val memoryUsageMB: Int = 50,
    val cpuUsagePercent: Float = 40.0f,
    val supportsHighFrameRate: Boolean = true,
    val recommendedFrameRate: Float = 15.0f
)
