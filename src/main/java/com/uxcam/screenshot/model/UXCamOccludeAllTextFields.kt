package com.uxcam.screenshot.model

import com.uxcam.screenshot.occlusion.OcclusionType
import com.uxcam.screenshot.occlusion.ViewLevelOcclusion

/**
 * Occludes every text field of a screen, native and in WebViews.
 */
class UXCamOccludeAllTextFields : ViewLevelOcclusion(OcclusionType.OCCLUDE_ALL_TEXT_FIELDS)
