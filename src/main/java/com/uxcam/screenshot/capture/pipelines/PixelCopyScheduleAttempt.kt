/*
 * Starts one capture attempt. It increments the shared attempt count, then posts a main-thread
 * runnable that resolves the window's decor view and passes it to the function currently held in
 * registerPreDraw. If posting fails, it retries with linear backoff until maxAttempts, then
 * resumes the continuation with a Failure payload.
 */
package com.uxcam.screenshot.capture.pipelines

import android.os.Handler
import android.view.View
import android.view.Window
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

/**
 * Counts a capture attempt and posts the pre-draw registration for the
 * window's decor view to the main thread.
 */
internal class PixelCopyScheduleAttempt(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val attemptCount: Ref.IntRef,
    private val mainHandler: Handler,
    private val maxAttempts: Int,
    private val pipeline: PixelCopyCapturePipeline,
    private val registerPreDraw: Ref.ObjectRef<(View?) -> Unit>,
    private val window: Window,
    private val attemptCapture: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {

    override fun invoke() {
        if (!continuation.isActive) return
        // The count rises before anything is posted, so every scheduled attempt counts toward
        // maxAttempts even if resolution later fails.
        attemptCount.element++

        try {
            // Get decorView and register pre-draw
            mainHandler.post(Runnable {
                try {
                    val decorView =
                        PixelCopyCapturePipeline.resolveDecorView(window)
                    // The holder is read when the runnable runs, so whatever function it holds at
                    // that moment is used; a null holder does nothing.
                    registerPreDraw.element?.invoke(decorView)
                } catch (_: Exception) {
                }
            })
        } catch (e: Exception) {
            // This re-checks the continuation, because it may have finished while the post was
            // failing.
            if (!continuation.isActive) return
            if (attemptCount.element < maxAttempts) {
                // For example, a second attempt waits 100 ms.
                val delay = (attemptCount.element * 50).toLong()
                pipeline.handler.postDelayed(
                    Runnable { attemptCapture.element!!.invoke() },
                    delay,
                )
            } else {
                continuation.resumeWith(
                    Result.success(
                        PixelCopyCapturePayload(
                            PixelCopyResult.Failure(
                                PixelCopyException(
                                    "PixelCopy scheduling failed after " +
                                        "${attemptCount.element} attempts: ${e.message}",
                                    e,
                                ),
                                reason = -1,
                                attempts = attemptCount.element,
                            ),
                            null,
                        ),
                    ),
                )
            }
        }
    }
}
