/*
 * Turns a callback that delivers text bounding boxes into the resumption of a suspended coroutine.
 * Each box is masked on the canvas with the processor's occlusion paint before the coroutine
 * resumes.
 */
package com.uxcam.screenshot.capture

import android.graphics.Canvas
import android.graphics.Rect

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class OcclusionProcessorApplyAITextOcclusionBoxesClosure(
    private val processor: OcclusionProcessor,
    private val continuation: CancellableContinuation<Unit>,
    private val canvas: Canvas,
) : (List<Rect>) -> Unit {
    override fun invoke(boundingBoxes: List<Rect>) {
        try {
            boundingBoxes.forEach { rect -> canvas.drawRect(rect, processor.occlusionPaint) }
            processor.telemetry.recordOcclusionType("ai_text", "blocks=${boundingBoxes.size}")
            continuation.resume(Unit)
        } catch (e: Exception) {
            // A failure while drawing resumes the coroutine with the error, instead of leaving it
            // suspended forever.
            continuation.resumeWithException(e)
        }
    }
}
