package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.capture.ScrollPosition
import kotlinx.coroutines.Deferred

/**
 * Pre-measurement of occlusion regions for a screenshot frame.
 */
internal data class FrameMeasurement(
    val snapshot: OcclusionSnapshot?,
    val beforeScrollPositions: Map<Int, Map<Int, ScrollPosition>>,
    val measuredAtMs: Long,
    /** Pre-measurement ancestry chains keyed by view id. */
    val ancestryByViewId: Map<Int, List<Int>>,
    /** Pending snapshot job, or null when none was started. */
    val snapshotDeferred: Deferred<OcclusionSnapshot>? = null
)
