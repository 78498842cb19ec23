package com.uxcam.screenshot.capture

import android.graphics.Color

/**
 * Settings of the occlusion processor. Masks are filled with the one solid [occlusionColor].
 */
data class OcclusionConfig(
    val occlusionColor: Int = Color.RED,
    val useGPUBlur: Boolean = true,
    val enableAITextOcclusion: Boolean = false,
    val useUnifiedOcclusionMapping: Boolean = true,
    val enableOcclusionValidation: Boolean = true,
    val enableKeyboardOverlay: Boolean = true
) {
    companion object {
        /**
         * Builds the config from the current feature flags.
         */
        fun fromFeatureFlags(): OcclusionConfig = OcclusionConfig(
            useGPUBlur = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.GPU_BLUR),
            enableAITextOcclusion = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.AI_TEXT_OCCLUSION),
            useUnifiedOcclusionMapping = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.UNIFIED_OCCLUSION_MAPPING),
            enableKeyboardOverlay = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.KEYBOARD_OVERLAY_INSETS)
        )
    }
}
