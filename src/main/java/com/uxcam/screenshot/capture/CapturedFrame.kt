package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Captured frame from the screen
 */
data class CapturedFrame(
  val bitmap: Bitmap, 
  val timestamp: Long = System.currentTimeMillis(), 
  val metadata: FrameMetadata = FrameMetadata(),
  val occlusionSnapshot: OcclusionSnapshot? = null,
  private val ownershipTransferred: Boolean = false
) {
  /**
   * Recycles the frame bitmap if ownership has been transferred to this frame
   * and the bitmap is not already recycled. Safe to call multiple times.
   */
  fun release() {
    // Frames built directly default to not owning the bitmap, so release() leaves it for the
    // caller; only copies from withOwnershipTransferred() recycle it. The isRecycled check makes
    // repeated calls harmless.
    if (ownershipTransferred && !bitmap.isRecycled) {
      bitmap.recycle()
    }
  }
  
  /**
   * Internal method returning a copy of this frame marked as owning its bitmap,
   * so that release() recycles it.
   */
  internal fun withOwnershipTransferred(): CapturedFrame = copy(ownershipTransferred = true)
}
