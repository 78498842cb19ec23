package com.uxcam.screenshot.occlusion

/**
 * The occlusions that apply to a screen; null where no rule applies.
 */
data class OcclusionDecision(val full: FullScreenOcclusion?, val view: ViewLevelOcclusion?)
