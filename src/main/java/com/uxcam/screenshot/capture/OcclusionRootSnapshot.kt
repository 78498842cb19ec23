/*
 * Groups the occlusion rects captured under one view root.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenaction.models.ViewRootData

data class OcclusionRootSnapshot(
    val rootData: ViewRootData,
    val rects: List<OcclusionRectSnapshot>,
)
