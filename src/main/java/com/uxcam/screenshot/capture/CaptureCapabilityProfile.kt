package com.uxcam.screenshot.capture

import android.util.Size

/**
 * What the device supports for frame capture, the method recommended for it, its known quirks
 * and its estimated performance.
 */
data class CaptureCapabilityProfile(
    val supportsPixelCopy: Boolean,
    val supportsSurfaceControl: Boolean,
    val supportsHardwareAcceleration: Boolean,
    val maxBitmapSize: Size,
    val recommendedMethod: CaptureMethod,
    val knownIssues: List<DeviceQuirk>,
    val performanceProfile: PerformanceProfile
)
