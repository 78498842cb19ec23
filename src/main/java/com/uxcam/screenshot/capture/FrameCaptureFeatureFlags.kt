package com.uxcam.screenshot.capture

/**
 * Feature flags manager for Frame Capture improvements.
 */
internal object FrameCaptureFeatureFlags {

    // Feature flag keys
    const val IMPROVED_FRAME_CAPTURE_ARCHITECTURE = "improved_frame_capture_architecture"
    const val BITMAP_POOL_ENABLED = "bitmap_pool_enabled"
    const val ENHANCED_PIXELCOPY_PIPELINE = "enhanced_pixelcopy_pipeline"
    const val ADAPTIVE_FRAME_RATE = "adaptive_frame_rate"
    const val ADVANCED_TELEMETRY = "advanced_telemetry"
    const val OCCLUSION_CACHING = "occlusion_caching"
    const val GPU_BLUR = "gpu_blur"
    const val AI_TEXT_OCCLUSION = "ai_text_occlusion"
    const val UNIFIED_FULL_SCREEN_OCCLUSION = "unified_full_screen_occlusion"
    const val MANUAL_STATE_BRIDGE = "manual_state_bridge"
    const val KEYBOARD_OVERLAY_INSETS = "keyboard_overlay_insets"
    const val UNIFIED_OCCLUSION_MAPPING = "unified_occlusion_mapping"
    const val SCROLL_DELTA_COMPENSATION = "scroll_delta_compensation"
    const val WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED = "webview_occlusion_new_pipeline_enabled"

    // Default values for new features
    private val defaultValues = mapOf(
        IMPROVED_FRAME_CAPTURE_ARCHITECTURE to true,
        BITMAP_POOL_ENABLED to true,
        ENHANCED_PIXELCOPY_PIPELINE to true,
        ADAPTIVE_FRAME_RATE to false, // Disabled by default
        ADVANCED_TELEMETRY to true,
        OCCLUSION_CACHING to true,
        GPU_BLUR to true,
        AI_TEXT_OCCLUSION to false, // Disabled by default
        UNIFIED_FULL_SCREEN_OCCLUSION to true,
        MANUAL_STATE_BRIDGE to true,
        KEYBOARD_OVERLAY_INSETS to true,
        UNIFIED_OCCLUSION_MAPPING to true,
        SCROLL_DELTA_COMPENSATION to true,
        WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED to true
    )

    // Runtime overrides
    private val runtimeOverrides = mutableMapOf<String, Boolean>()

    /**
     * Check if a feature flag is enabled.
     */
    fun isEnabled(flag: String): Boolean {
        // Lookup order: runtime override, then default, then false for any key absent from both.
        return runtimeOverrides[flag] ?: defaultValues[flag] ?: false
    }

    /**
     * Override a feature flag at runtime.
     */
    fun setEnabled(flag: String, enabled: Boolean) {
        // Any string key is accepted; a flag with no default still reads back through isEnabled
        // but is left out of getAllFlags.
        runtimeOverrides[flag] = enabled
    }

    /**
     * Reset all feature flags to defaults.
     */
    fun resetToDefaults() {
        // Only overrides are dropped; default values stay as declared.
        runtimeOverrides.clear()
    }

    /**
     * Get all feature flags and their current values.
     */
    fun getAllFlags(): Map<String, Boolean> {
        // Lists only flags that have a default, with overrides applied to each.
        return defaultValues.mapValues { (flag, _) ->
            isEnabled(flag)
        }
    }
}
