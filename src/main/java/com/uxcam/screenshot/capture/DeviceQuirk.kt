/*
 * Names device, manufacturer and Android-version capture problems as plain enum constants with no
 * fields or behavior of their own.
 */
package com.uxcam.screenshot.capture

/**
 * Device-specific quirks and workarounds
 */
enum class DeviceQuirk {
  // Manufacturer-specific issues
  SAMSUNG_HARDWARE_LAYER_ISSUE,
  SAMSUNG_PIXELCOPY_DELAY,
  PIXEL_COPY_TIMEOUT,
  XIAOMI_SCREENSHOT_RESTRICTION,
  MIUI_PERMISSION_OVERLAY,
  HUAWEI_GPU_RENDERING_ISSUE,
  EMUI_SECURE_WINDOW,
  ONEPLUS_CANVAS_CORRUPTION,
  COLOR_OS_OVERLAY_RESTRICTION,
  MEDIATEK_BITMAP_ALLOCATION,
  COMPOSE_RENDERING_DELAY,
  SURFACE_VIEW_CAPTURE_FAILURE,
  
  // General issues
  HIGH_MEMORY_PRESSURE,
  LOW_RAM_DEVICE,
  
  // Android version-specific
  ANDROID_O_PIXELCOPY_BUGS,
  ANDROID_Q_SCOPED_STORAGE,
  /**
   * Each ordinal comes from declaration order, so inserting or reordering constants changes the
   * ordinals of every constant that follows.
   */
  ANDROID_R_PRIVACY_CHANGES
}
