package com.uxcam.screenshot.model

import com.uxcam.screenshot.occlusion.FullScreenOcclusion
import com.uxcam.screenshot.occlusion.OcclusionType

/**
 * Blurs the whole frame; [blurRadius] is in dp.
 */
data class UXCamBlur(val blurRadius: Float) : FullScreenOcclusion(OcclusionType.BLUR)
