/*
 * Wraps processOcclusionsFrame as a suspend block that takes a CoroutineScope, so it can serve as
 * a coroutine block. The scope argument is not used.
 */
package com.uxcam.screenshot.capture

import kotlinx.coroutines.CoroutineScope

/**
 * Runs [processOcclusionsFrame] for [OcclusionProcessor.processOcclusions].
 */
internal class OcclusionProcessorProcessOcclusionsClosure(
    private val request: FrameCaptureRequest,
    private val processor: OcclusionProcessor,
    private val frame: CapturedFrame,
    private val latchedSnapshot: OcclusionSnapshot?,
) : suspend (CoroutineScope) -> CapturedFrame {
    override suspend fun invoke(scope: CoroutineScope): CapturedFrame =
        processor.processOcclusionsFrame(request, frame, latchedSnapshot)
}
