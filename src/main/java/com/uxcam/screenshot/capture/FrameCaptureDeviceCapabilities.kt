/*
 * Builds a capture capability profile for the running device once and keeps it. It reads API
 * level, OpenGL ES version, screen size and memory class, chooses a capture method, lists device
 * quirks and estimates performance figures. `assessCaptureCapabilities` runs the private checks in
 * a fixed order, and the three boolean checks store their results in `capabilityCache`. Later
 * calls from `determineOptimalMethod` and `assessPerformanceProfile` reuse those stored results.
 * `invalidateCache` clears both caches, so the next assessment recomputes everything and reports
 * again to telemetry.
 */
package com.uxcam.screenshot.capture

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Size

/**
 * Detects device capabilities and configuration for optimal frame capture capability.
 * Provides scalable device support with automatic method selection.
 */
class FrameCaptureDeviceCapabilities(
    private val context: Context,
    private val telemetry: FrameCaptureTelemetry
) {

    /**
     * Holds the first profile built; every later call to assessCaptureCapabilities returns it
     * unchanged, and no telemetry is sent, until invalidateCache sets it back to null.
     */
    private var cachedProfile: CaptureCapabilityProfile? = null
    /**
     * Keyed by "pixelcopy", "surfacecontrol" and "hardware_acceleration"; getOrPut evaluates each
     * check at most once until the map is cleared.
     */
    private val capabilityCache = mutableMapOf<String, Boolean>()

    /**
     * Assess the capabilities of the current device and return a comprehensive profile.
     */
    fun assessCaptureCapabilities(): CaptureCapabilityProfile {
        // Return cached result if available
        cachedProfile?.let { return it }

        val deviceInfo = getDeviceInfo()
        val pixelCopySupport = checkPixelCopySupport()
        val surfaceControlSupport = checkSurfaceControlSupport()
        val hardwareAcceleration = checkHardwareAcceleration()
        val maxBitmapSize = getMaxBitmapSize()
        // The pixel copy and surface control checks it calls are answered from capabilityCache,
        // which the calls just above have filled.
        val recommendedMethod = determineOptimalMethod()
        val knownIssues = getDeviceQuirks()
        val performanceProfile = assessPerformanceProfile()

        val profile = CaptureCapabilityProfile(
            supportsPixelCopy = pixelCopySupport,
            supportsSurfaceControl = surfaceControlSupport,
            supportsHardwareAcceleration = hardwareAcceleration,
            maxBitmapSize = maxBitmapSize,
            recommendedMethod = recommendedMethod,
            knownIssues = knownIssues,
            performanceProfile = performanceProfile
        )

        // Telemetry is recorded only on this compute path, so it runs once per freshly built
        // profile rather than once per call.
        cachedProfile = profile
        telemetry.recordDeviceCapabilityAssessment(profile)
        return profile
    }

    /**
     * Force a refresh of all capability checks.
     */
    fun invalidateCache() {
        // Both caches must be cleared together; clearing only cachedProfile would rebuild the
        // profile from the old cached booleans.
        capabilityCache.clear()
        cachedProfile = null
    }

    private fun getDeviceInfo(): DeviceInfo {
        val displayMetrics = context.resources.displayMetrics
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills memInfo in place, so it must run before totalMem is read below.
        activityManager.getMemoryInfo(memInfo)

        // totalMem is in bytes and the division is integer, so 4,294,967,296 bytes becomes 4096
        // MB.
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            apiLevel = Build.VERSION.SDK_INT,
            totalMemoryMB = memInfo.totalMem / (1024 * 1024),
            screenDensity = displayMetrics.density,
            screenSize = Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
        )
    }

    private fun checkPixelCopySupport(): Boolean {
        // The value is computed on first use and then kept; when isKnownProblematicDevice matches,
        // this is false even on API 26+, and determineOptimalMethod then falls through.
        return capabilityCache.getOrPut("pixelcopy") {
            // PixelCopy requires API 26+, excluding known problematic devices and secure windows
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isKnownProblematicDevice() && !hasSecureWindows()
        }
    }

    private fun checkSurfaceControlSupport(): Boolean {
        return capabilityCache.getOrPut("surfacecontrol") {
            // SurfaceControl capture is not supported
            false
        }
    }

    private fun checkHardwareAcceleration(): Boolean {
        return capabilityCache.getOrPut("hardware_acceleration") {
            try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val configInfo = activityManager.deviceConfigurationInfo
                // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the
                // lower, so 0x20000 is 2.0 and 0x30002 (3.2) also passes.
                configInfo.reqGlEsVersion >= 0x20000 // OpenGL ES 2.0+
            } catch (_: Exception) {
                // A failure here is cached as false, so it also lowers the battery and capture
                // time estimates in assessPerformanceProfile.
                false
            }
        }
    }

    private fun getMaxBitmapSize(): Size {
        return try {
            val displayMetrics = context.resources.displayMetrics
            val maxTextureSize = getMaxTextureSize()

            // Use safe defaults based on device capabilities
            val safeMaxWidth = minOf(maxTextureSize, displayMetrics.widthPixels * 2)
            // getMaxTextureSize is never below twice the larger screen side, so each minOf yields
            // twice that side: a 1080x2400 screen gives 4800, then Size(2160, 4800).
            val safeMaxHeight = minOf(maxTextureSize, displayMetrics.heightPixels * 2)

            Size(safeMaxWidth, safeMaxHeight)
        } catch (_: Exception) {
            // Used only if reading display metrics throws.
            Size(4096, 4096) // Safe fallback
        }
    }

    private fun getMaxTextureSize(): Int {
        return try {
            val displayMetrics = context.resources.displayMetrics
            val maxDimension = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels)

            // Conservative estimate based on screen size
            when {
                // The tier is then raised to at least twice the larger side: 1080x1920 picks 2048
                // and is raised to 3840, while 1440x3200 keeps 8192 because 6400 is smaller.
                maxDimension >= 3000 -> 8192
                maxDimension >= 2000 -> 4096
                maxDimension >= 1500 -> 2048
                else -> 1024
            }.coerceAtLeast(maxDimension * 2)
        } catch (_: Exception) {
            4096 // Safe fallback
        }
    }

    private fun determineOptimalMethod(): CaptureMethod {
        return when {
            // The branch order sets priority, so pixel copy wins whenever it is supported.
            checkPixelCopySupport() -> CaptureMethod.PIXEL_COPY
            checkSurfaceControlSupport() -> CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL
            else ->
                // Fallback to legacy drawing
                CaptureMethod.LEGACY_DRAW
        }
    }

    private fun getDeviceQuirks(): List<DeviceQuirk> {
        // Each quirk is added at most once, in the order of the checks below, so the list never
        // holds duplicates.
        val quirks = mutableListOf<DeviceQuirk>()

        // Samsung devices quirks
        if (isSamsungDevice()) {
            if (hasHardwareLayerIssue()) {
                quirks.add(DeviceQuirk.SAMSUNG_HARDWARE_LAYER_ISSUE)
            }
            if (Build.MODEL.lowercase().contains("galaxy")) {
                quirks.add(DeviceQuirk.SAMSUNG_PIXELCOPY_DELAY) // Samsung Galaxy PixelCopy timing
            }
        }

        // Google Pixel quirks
        if (isPixelDevice()) {
            if (hasPixelCopyTimeoutIssue()) {
                quirks.add(DeviceQuirk.PIXEL_COPY_TIMEOUT)
            }
        }

        // Xiaomi/MIUI quirks
        if (isXiaomiDevice()) {
            quirks.add(DeviceQuirk.XIAOMI_SCREENSHOT_RESTRICTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                quirks.add(DeviceQuirk.MIUI_PERMISSION_OVERLAY)
            }
        }

        // Huawei/EMUI quirks
        if (isHuaweiDevice()) {
            quirks.add(DeviceQuirk.HUAWEI_GPU_RENDERING_ISSUE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                quirks.add(DeviceQuirk.EMUI_SECURE_WINDOW)
            }
        }

        // OnePlus/OxygenOS quirks
        if (isOnePlusDevice()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                quirks.add(DeviceQuirk.ONEPLUS_CANVAS_CORRUPTION)
            }
        }

        // Oppo/ColorOS/Vivo quirks
        if (isOppoVivoDevice()) {
            quirks.add(DeviceQuirk.COLOR_OS_OVERLAY_RESTRICTION)
        }

        // Cross-device quirks
        if (hasComposeRenderingDelay()) {
            quirks.add(DeviceQuirk.COMPOSE_RENDERING_DELAY)
        }

        if (hasSurfaceViewCaptureIssue()) {
            quirks.add(DeviceQuirk.SURFACE_VIEW_CAPTURE_FAILURE)
        }

        // A low-RAM device makes hasHighMemoryPressure true as well, so it receives both this
        // quirk and LOW_RAM_DEVICE.
        if (hasHighMemoryPressure()) {
            quirks.add(DeviceQuirk.HIGH_MEMORY_PRESSURE)
        }

        if (isLowRamDevice()) {
            quirks.add(DeviceQuirk.LOW_RAM_DEVICE)
        }

        if (isMediaTekDevice()) {
            quirks.add(DeviceQuirk.MEDIATEK_BITMAP_ALLOCATION)
        }

        // Android version specific quirks
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.O -> {
                quirks.add(DeviceQuirk.ANDROID_O_PIXELCOPY_BUGS)
            }
            Build.VERSION_CODES.Q -> {
                quirks.add(DeviceQuirk.ANDROID_Q_SCOPED_STORAGE)
            }
            Build.VERSION_CODES.R, Build.VERSION_CODES.S -> {
                quirks.add(DeviceQuirk.ANDROID_R_PRIVACY_CHANGES)
            }
        }

        return quirks
    }

    private fun assessPerformanceProfile(): PerformanceProfile {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // memoryClass is the per-app heap limit in megabytes; it feeds both the cache tier and the
        // memory estimate below.
        val heapSize = activityManager.memoryClass
        val isLowMemoryDevice = activityManager.isLowRamDevice

        // Estimate performance characteristics based on device specs
        val avgCaptureTime = when {
            // Pixel copy is checked first, so a device with both pixel copy and GL ES 2.0 gets 25,
            // not 35.
            checkPixelCopySupport() -> 25L
            checkHardwareAcceleration() -> 35L
            else -> 60L // Software rendering
        }

        // The first matching tier wins: a device that is not low-RAM and has a 192 MB heap gets
        // 15f.
        val maxCacheSize = when {
            isLowMemoryDevice -> 10f
            heapSize < 128 -> 12f
            heapSize < 256 -> 15f
            else -> 20f
        }

        val batteryImpact = when {
            checkHardwareAcceleration() -> 25f
            else -> 45f
        }

        // Arguments are positional; the second is integer heap/4 capped at 50, so 192 gives 48 and
        // 512 gives 50. The fourth is true unless the device is low-RAM.
        return PerformanceProfile(
            avgCaptureTime,
            minOf(heapSize / 4, 50), // Conservative memory estimate
            batteryImpact,
            !isLowMemoryDevice,
            maxCacheSize
        )
    }

    // Device detection helpers
    private fun isSamsungDevice(): Boolean {
        // Build.MANUFACTURER is compared whole, ignoring case, not as a substring.
        return Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    }

    private fun isPixelDevice(): Boolean {
        return Build.MANUFACTURER.equals("Google", ignoreCase = true) &&
            Build.MODEL.contains("Pixel", ignoreCase = true)
    }

    private fun isXiaomiDevice(): Boolean {
        // The lowercased manufacturer must equal one list entry exactly; a name that only contains
        // one of them does not match.
        return listOf("xiaomi", "redmi", "poco").contains(Build.MANUFACTURER.lowercase())
    }

    private fun isHuaweiDevice(): Boolean {
        return Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
    }

    private fun isOnePlusDevice(): Boolean {
        return Build.MANUFACTURER.equals("OnePlus", ignoreCase = true)
    }

    private fun isOppoVivoDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        return listOf("oppo", "realme", "vivo").contains(manufacturer)
    }

    /**
     * Branches are tried in order, and any match makes checkPixelCopySupport return false.
     */
    private fun isKnownProblematicDevice(): Boolean {
        return when {
            isSamsungDevice() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O -> true
            isHuaweiDevice() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> true
            else -> false
        }
    }

    private fun hasSecureWindows(): Boolean {
        return false
    }

    private fun hasHardwareLayerIssue(): Boolean {
        // The range is inclusive, covering API 26 through 28.
        return Build.VERSION.SDK_INT in
            Build.VERSION_CODES.O..Build.VERSION_CODES.P
    }

    private fun hasPixelCopyTimeoutIssue(): Boolean {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O
    }

    private fun hasComposeRenderingDelay(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    private fun hasSurfaceViewCaptureIssue(): Boolean {
        return isSamsungDevice() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
    }

    private fun hasHighMemoryPressure(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The memoryClass threshold is the same 128 MB that assessPerformanceProfile uses for its
        // lowest non-low-RAM cache tier.
        return activityManager.isLowRamDevice || activityManager.memoryClass < 128
    }

    private fun isLowRamDevice(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.isLowRamDevice
    }

    private fun isMediaTekDevice(): Boolean {
        return try {
            val hardware = Build.HARDWARE.lowercase()
            val board = Build.BOARD.lowercase()

            // These are substring matches on the lowercased hardware and board strings, so any
            // value containing "mt" anywhere counts.
            hardware.contains("mt") || board.contains("mt") ||
                hardware.contains("mediatek") || board.contains("mediatek")
        } catch (_: Exception) {
            // A failure to read these fields counts as no match, so no quirk is added.
            false
        }
    }
}
