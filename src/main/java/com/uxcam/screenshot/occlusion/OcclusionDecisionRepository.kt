package com.uxcam.screenshot.occlusion

/**
 * Holds the occlusion rules set from the API, from remote config and by hand, and resolves which
 * full-screen and view-level occlusion applies to a screen.
 */
interface OcclusionDecisionRepository {
    fun applyFromApi(rule: OcclusionRule)
    fun applyFromApi(rules: List<OcclusionRule>)
    fun applyFromConfig(rule: OcclusionRule)
    fun applyFromConfig(rules: List<OcclusionRule>)
    fun applyFromManual(rule: ScreenRule)
    fun clearApi()
    fun clearConfig()
    fun clearManual()

    /** A null [screen] removes the default rule of [type]. */
    fun removeFromApi(type: OcclusionType, screen: ScreenId?)
    fun removeFromConfig(type: OcclusionType, screen: ScreenId?)
    fun removeFromManual(type: OcclusionType, screen: ScreenId)
    fun resolve(screen: ScreenId): OcclusionDecision
    fun asDebugString(screen: ScreenId): String

    fun shouldOccludeTextFields(screen: ScreenId): Boolean =
        resolve(screen).view?.type == OcclusionType.OCCLUDE_ALL_TEXT_FIELDS
}
