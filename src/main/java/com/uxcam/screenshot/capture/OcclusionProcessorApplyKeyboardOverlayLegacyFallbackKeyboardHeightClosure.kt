/*
 * Reads the tracker to yield a keyboard height, preferring the rect's bottom and using the
 * fallback height otherwise.
 */
package com.uxcam.screenshot.capture

import com.uxcam.internals.screenshot.KeyboardInsetsTracker

import kotlinx.coroutines.CoroutineScope

internal class OcclusionProcessorApplyKeyboardOverlayLegacyFallbackKeyboardHeightClosure(
    private val tracker: KeyboardInsetsTracker,
) : suspend (CoroutineScope) -> Int {
    // -1 when no keyboard is visible
    override suspend fun invoke(scope: CoroutineScope): Int = when {
        !tracker.keyboardVisible -> -1
        // A bottom of zero or less counts as no measured rect.
        tracker.keyboardRect.bottom > 0 -> tracker.keyboardRect.bottom
        else -> tracker.fallbackHeight
    }
}
