/*
 * Failure side of the bounding-box callback. It records the error message as an ai_text occlusion
 * type, then resumes the waiting coroutine with that error.
 */
package com.uxcam.screenshot.capture

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class OcclusionProcessorApplyAITextOcclusionErrorClosure(
    private val processor: OcclusionProcessor,
    private val continuation: CancellableContinuation<Unit>,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        processor.telemetry.recordOcclusionType("ai_text", "failed: ${error.message}")
        continuation.resumeWithException(error)
    }
}
