/*
 * Reassesses the device profile and rereads the feature flag on every selection, so a flag change
 * applies from the next frame. Selection and release share the object's lock, which guards the two
 * cached pipeline fields. getPipelineRecommendations only builds a report and never touches that
 * cache.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenshot.capture.pipelines.LegacyDrawCapturePipeline
import com.uxcam.screenshot.capture.pipelines.PixelCopyCapturePipeline

/**
 * Picks the capture pipeline for a frame from the device's capability profile: PixelCopy when
 * the profile recommends it and enhanced_pixelcopy_pipeline is on, LegacyDraw otherwise.
 * Pipelines are built once and kept until release().
 */
class CapturePipelineSelector(
    private val deviceCapabilities: FrameCaptureDeviceCapabilities,
    private val telemetry: FrameCaptureTelemetry,
    private val config: OrchestratorConfig,
) {
    /**
     * Built on first selection and reused for every later request until release() clears it.
     */
    private var pixelCopyPipeline: PixelCopyCapturePipeline? = null
    private var legacyDrawPipeline: LegacyDrawCapturePipeline? = null

    @Synchronized
    fun selectOptimalPipeline(request: FrameCaptureRequest): FrameCapturePipeline {
        // The request itself is not consulted; the choice rests only on the profile and the flag.
        val profile = deviceCapabilities.assessCaptureCapabilities()
        val pixelCopyEnabled = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.ENHANCED_PIXELCOPY_PIPELINE)
        if (profile.recommendedMethod == CaptureMethod.PIXEL_COPY && pixelCopyEnabled) {
            telemetry.recordPipelineSelection("PixelCopy", "Recommended by device profile")
            return pixelCopyPipeline ?: PixelCopyCapturePipeline(config, telemetry).also { pixelCopyPipeline = it }
        }
        // Two cases reach LegacyDraw: PixelCopy is recommended but the flag is off, or another
        // method is recommended. For example, SURFACE_CONTROL_EXPERIMENTAL gives "Device profile
        // recommends SURFACE_CONTROL_EXPERIMENTAL".
        val reason = if (profile.recommendedMethod == CaptureMethod.PIXEL_COPY) {
            "enhanced_pixelcopy_pipeline disabled"
        } else {
            "Device profile recommends ${profile.recommendedMethod}"
        }
        telemetry.recordPipelineSelection("LegacyDraw", reason)
        return legacyDrawPipeline ?: LegacyDrawCapturePipeline(telemetry).also { legacyDrawPipeline = it }
    }

    /**
     * The profile's recommended method with its reasons and performance, the other methods as
     * alternatives.
     */
    fun getPipelineRecommendations(request: FrameCaptureRequest): PipelineRecommendations {
        val profile = deviceCapabilities.assessCaptureCapabilities()
        // Confidence is fixed at 0.9; the reasons list the method's support line first, then one
        // line per known quirk.
        val primary = PipelineRecommendation(
            method = profile.recommendedMethod,
            confidence = 0.9f,
            reasons = reasonsFor(profile.recommendedMethod, profile) +
                profile.knownIssues.map { "Known device quirk: $it" },
            estimatedPerformance = profile.performanceProfile
        )
        // Alternatives follow enum declaration order and each carries a default
        // PerformanceProfile. For example, with PIXEL_COPY recommended, LEGACY_DRAW gets 0.5 and
        // SURFACE_CONTROL_EXPERIMENTAL gets 0.5 or 0 depending on support.
        val alternatives = CaptureMethod.values()
            .filter { it != profile.recommendedMethod }
            .map { method ->
                PipelineRecommendation(
                    method = method,
                    confidence = if (isSupported(method, profile)) 0.5f else 0f,
                    reasons = reasonsFor(method, profile),
                    estimatedPerformance = PerformanceProfile()
                )
            }
        return PipelineRecommendations(primary, alternatives, profile)
    }

    @Synchronized
    fun release() {
        // With both references gone, the next selectOptimalPipeline call builds a new pipeline.
        pixelCopyPipeline = null
        legacyDrawPipeline = null
    }

    /**
     * LEGACY_DRAW counts as supported on every profile.
     */
    private fun isSupported(method: CaptureMethod, profile: CaptureCapabilityProfile): Boolean = when (method) {
        CaptureMethod.PIXEL_COPY -> profile.supportsPixelCopy
        CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL -> profile.supportsSurfaceControl
        CaptureMethod.LEGACY_DRAW -> true
    }

    private fun reasonsFor(method: CaptureMethod, profile: CaptureCapabilityProfile): List<String> = when (method) {
        CaptureMethod.PIXEL_COPY -> listOf(
            if (profile.supportsPixelCopy) "PixelCopy supported on this device" else "PixelCopy not supported on this device"
        )
        CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL -> listOf(
            if (profile.supportsSurfaceControl) "SurfaceControl capture supported" else "SurfaceControl capture not supported"
        )
        CaptureMethod.LEGACY_DRAW -> listOf("Draws the view hierarchy; works on every device")
    }
}
