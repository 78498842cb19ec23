package com.uxcam.screenshot.occlusion

import com.uxcam.screenshot.model.UXCamOcclusion

/**
 * A rule that sets an occlusion kind for one screen or, by default, for every screen.
 */
sealed class OcclusionRule

data class ScreenRule(val screen: ScreenId, val kind: UXCamOcclusion) : OcclusionRule()

/** Applies [kind] to every screen except the [excluded] ones. */
data class DefaultRule(val kind: UXCamOcclusion, val excluded: Set<ScreenId>) : OcclusionRule()
