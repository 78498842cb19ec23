package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.ScrollPosition

/**
 * Outcome of one frame-synchronised PixelCopy request.
 */
internal sealed class PixelCopyResult {

    /**
     * The window was copied into the destination bitmap; [scrollPositionsAtCopy] are the scroll
     * offsets read when the copy was requested.
     */
    data class Success(
        val scrollPositionsAtCopy: Map<Int, Map<Int, ScrollPosition>>,
    ) : PixelCopyResult()

    /**
     * The copy failed after [attempts] attempts; [reason] is the PixelCopy result code, or -1 when
     * the request itself could not be made.
     */
    data class Failure(
        val exception: PixelCopyException,
        val reason: Int,
        val attempts: Int,
    ) : PixelCopyResult()
}
