package com.uxcam.screenshot.occlusion

/**
 * Names a screen (its tag, or the activity's simple class name) in occlusion rules.
 */
data class ScreenId(val key: String)
