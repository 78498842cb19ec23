package com.uxcam.screenshot.capture

import android.app.Activity
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.occlusion.ScreenId
import com.uxcam.screenshot.state.ScreenshotStateHolder

/**
 * Resolves the occlusion preferences of a screen from the rules and the manual state.
 */
class OcclusionPreferenceProvider private constructor(
    private val decisionRepository: OcclusionDecisionRepository,
    private val stateHolder: ScreenshotStateHolder
) {
    /**
     * The screen is the tag, or the activity's simple name when there is none.
     */
    fun getPreferences(activity: Activity, screenTag: String?): OcclusionPreferences {
        val screenName = screenTag ?: activity.javaClass.simpleName
        val decision = decisionRepository.resolve(ScreenId(screenName))
        return OcclusionPreferences(
            screenName = screenName,
            fullScreenOcclusion = decision.full,
            viewLevelOcclusion = decision.view,
            rectsToHide = stateHolder.rectsToHide.orEmpty()
        )
    }

    companion object {
        fun create(
            decisionRepository: OcclusionDecisionRepository,
            stateHolder: ScreenshotStateHolder
        ): OcclusionPreferenceProvider = OcclusionPreferenceProvider(decisionRepository, stateHolder)
    }
}
