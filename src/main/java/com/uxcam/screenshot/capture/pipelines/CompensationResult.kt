package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.OcclusionSnapshot

/**
 * Result of compensation attempt.
 */
internal data class CompensationResult(
    val snapshot: OcclusionSnapshot?,
    val maxDeltaMagnitude: Float,
    val requiresRecapture: Boolean
)
