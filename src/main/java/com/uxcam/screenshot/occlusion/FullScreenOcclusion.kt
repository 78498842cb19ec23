package com.uxcam.screenshot.occlusion

import com.uxcam.screenshot.model.UXCamOcclusion

/**
 * An occlusion that acts on the whole frame of a screen.
 */
abstract class FullScreenOcclusion(val type: OcclusionType) : UXCamOcclusion()
