package com.uxcam.screenshot.occlusion

/**
 * Whether a full-screen occlusion hides the content or alters it.
 */
enum class Effect { BLOCKING, TRANSFORM }
