package com.uxcam.screenshot.capture

import android.os.Build
import android.util.Size

/**
 * Device information
 */
data class DeviceInfo(
  val manufacturer: String = Build.MANUFACTURER,
  val model: String = Build.MODEL,
  val apiLevel: Int = Build.VERSION.SDK_INT,
  val totalMemoryMB: Long = 0,
  val screenDensity: Float = 0f,
  val screenSize: Size = Size(0, 0)
)
