package com.uxcam.screenshot.model

import com.uxcam.screenshot.occlusion.FullScreenOcclusion
import com.uxcam.screenshot.occlusion.OcclusionType

/**
 * Covers the text found in the frame; [language] is the text's language for detection.
 */
data class UXCamAITextOcclusion(val language: String) : FullScreenOcclusion(OcclusionType.AI_TEXT)
