package com.uxcam.screenshot.occlusion

import com.uxcam.screenshot.model.UXCamOcclusion

/**
 * An occlusion that acts on views of a screen rather than on the whole frame.
 */
abstract class ViewLevelOcclusion(val type: OcclusionType) : UXCamOcclusion()
