package com.uxcam.screenshot.occlusion

/**
 * Kinds of occlusion; the first three cover the whole screen, the last acts on views.
 */
enum class OcclusionType { OVERLAY, BLUR, AI_TEXT, OCCLUDE_ALL_TEXT_FIELDS }
