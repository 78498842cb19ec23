package com.uxcam.screenshot.capture

import android.graphics.Rect

import com.uxcam.internals.screenshot.KeyboardInsetsTracker

import kotlinx.coroutines.CoroutineScope

/**
 * Returns the overlay rectangles currently known to the keyboard insets tracker.
 */
internal class OcclusionProcessorKeyboardOverlayRectsClosure(
    private val tracker: KeyboardInsetsTracker,
) : suspend (CoroutineScope) -> List<Rect> {
    override suspend fun invoke(scope: CoroutineScope): List<Rect> = tracker.overlayRects()
}
