/*
 * A suspend block whose only work is asking the keyboard insets tracker to update from the
 * request's activity. The scope is not used.
 */
package com.uxcam.screenshot.capture

import com.uxcam.internals.screenshot.KeyboardInsetsTracker

import kotlinx.coroutines.CoroutineScope

internal class OcclusionProcessorUpdateKeyboardInsetsClosure(
    private val tracker: KeyboardInsetsTracker,
    private val request: FrameCaptureRequest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        tracker.updateInsets(request.activity)
    }
}
