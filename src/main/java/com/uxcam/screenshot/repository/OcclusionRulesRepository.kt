package com.uxcam.screenshot.repository

import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.occlusion.ScreenId

/**
 * Answers which full-screen occlusion applies to a screen, from the occlusion rules.
 */
class OcclusionRulesRepository(private val occlusionDecisionRepository: OcclusionDecisionRepository) {
    fun getFullScreenOcclusion(screenName: String): UXCamOcclusion? =
        occlusionDecisionRepository.resolve(ScreenId(screenName)).full
}
