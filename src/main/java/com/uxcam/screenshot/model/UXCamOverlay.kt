package com.uxcam.screenshot.model

import com.uxcam.screenshot.occlusion.FullScreenOcclusion
import com.uxcam.screenshot.occlusion.OcclusionType

/**
 * Covers the whole frame with one [color].
 */
data class UXCamOverlay(val color: Int) : FullScreenOcclusion(OcclusionType.OVERLAY)
