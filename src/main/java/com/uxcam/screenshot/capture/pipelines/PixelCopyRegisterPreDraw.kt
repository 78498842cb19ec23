/*
 * Requests a window capture that is tied to the next rendered frame. Each call first drops any
 * earlier pre-draw listener. If the decor view or its tree observer is unusable, it schedules a
 * pre-draw retry. Otherwise it adds a one-shot pre-draw listener and invalidates the view. When
 * that listener fires, it starts the occlusion snapshot, takes a light measurement and posts a
 * Choreographer frame callback, which may skip a fast-scrolling frame or hand off to
 * requestPixelCopySameFrame. The shared Ref holders let retries and the cancel handler reach the
 * pending listener, frame callback and snapshot.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.OcclusionSnapshot
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

/**
 * Called with the window's decor view. Registers an OnPreDrawListener so the
 * capture is requested in sync with the next rendered frame.
 */
internal class PixelCopyRegisterPreDraw(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val pendingPreDraw: Ref.ObjectRef<PendingPreDraw?>,
    private val pendingPreDrawRetry: Ref.ObjectRef<Choreographer.FrameCallback?>,
    private val registerPreDraw: Ref.ObjectRef<(View?) -> Unit>,
    private val window: Window,
    private val pendingSnapshot: Ref.ObjectRef<Deferred<OcclusionSnapshot>?>,
    private val pipeline: PixelCopyCapturePipeline,
    private val request: FrameCaptureRequest,
    private val pendingFrameCallback: Ref.ObjectRef<Choreographer.FrameCallback?>,
    private val attemptCount: Ref.IntRef,
    private val maxAttempts: Int,
    private val callbackStartTime: Long,
    private val attemptCapture: Ref.ObjectRef<() -> Unit>,
    private val destinationBitmap: Bitmap,
) : (View?) -> Unit {

    override fun invoke(view: View?) {
        // A capture that has already completed or been cancelled does nothing here, so late
        // retries are harmless.
        if (!continuation.isActive) return
        // Clearing the old registration before adding a new one leaves at most one pending
        // pre-draw listener per capture.
        pendingPreDraw.element?.remove()
        pendingPreDraw.element = null

        // A missing decor view schedules a pre-draw retry tagged with a reason string instead of
        // failing the capture.
        if (view == null) {
            PixelCopyCapturePipeline.schedulePreDrawRetry(
                continuation, pendingPreDrawRetry, registerPreDraw, window, "decor_view_null",
            )
            return
        }
        val observer = view.viewTreeObserver
        // Android rejects listener registration on an observer that is no longer alive, so this
        // case is sent to the retry path instead.
        if (!observer.isAlive) {
            PixelCopyCapturePipeline.schedulePreDrawRetry(
                continuation, pendingPreDrawRetry, registerPreDraw, window, "observer_dead",
            )
            return
        }
        val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning true always lets the frame draw; the listener only watches for it and
                // never cancels the draw.
                if (!continuation.isActive) return true
                // The listener removes itself so it fires once, and any error from the removal is
                // ignored.
                try {
                    if (observer.isAlive) {
                        observer.removeOnPreDrawListener(this)
                    }
                } catch (_: Exception) {
                }
                // Clearing the holder stops later cleanup from trying to remove a listener that is
                // already gone.
                pendingPreDraw.element = null

                try {
                    // Start occlusion detection so it runs while waiting
                    // for the next frame callback
                    pendingSnapshot.element = try {
                        // We are already on the main thread inside onPreDraw, so Main.immediate
                        // starts the coroutine body at once. Storing the Deferred lets the cancel
                        // handler stop it.
                        CoroutineScope(
                            Dispatchers.Main.immediate
                        ).async {
                            pipeline.snapshotOcclusion(request)
                        }
                    } catch (_: Exception) {
                        // If the snapshot cannot be launched, the holder is null and the
                        // measurement below runs without it.
                        null
                    }

                    // Collect lightweight frame measurement now on the main thread.
                    val measurement = pipeline.collectFrameMeasurementLiteOnMain(
                        request, pendingSnapshot.element,
                    )

                    val choreographer = Choreographer.getInstance()
                    // The callback runs at the start of the next frame, after the frame this
                    // pre-draw belongs to.
                    val frameCb = Choreographer.FrameCallback {
                        if (!continuation.isActive) return@FrameCallback
                        try {
                            // Velocity gate: check if scroll velocity exceeds threshold.
                            // If so, skip this frame and retry the capture.
                            if (pipeline.config.enableVelocityGating) {
                                val now = SystemClock.uptimeMillis()
                                // Elapsed time is clamped to at least 1 ms: measured at 1000 and
                                // now 1000 gives 1, not 0.
                                val elapsed = (now - measurement.measuredAtMs).coerceAtLeast(1L)
                                val currentPositions = try {
                                    pipeline.captureScrollPositions(request.viewRoots)
                                } catch (_: Exception) {
                                    // If scroll positions cannot be read, an empty map stands in
                                    // as the current positions.
                                    emptyMap()
                                }
                                val velocity = pipeline.computeMaxScrollVelocityPxPerMs(
                                    measurement.beforeScrollPositions,
                                    currentPositions,
                                    elapsed,
                                )
                                // Only gate if we haven't timed out yet
                                val isTimedOut = (now - callbackStartTime) >=
                                    pipeline.config.gatingTimeoutMs
                                if (velocity > pipeline.config.velocityThresholdPxPerMs && !isTimedOut) {
                                    pipeline.telemetry.recordFrameDropped(
                                        "velocity_gate", velocity,
                                    )
                                    // Post a retry on the handler (runs after current frame).
                                    pipeline.handler.post(
                                        PixelCopyAttemptRunnable(attemptCapture),
                                    )
                                    return@FrameCallback
                                }
                            }

                            PixelCopyCapturePipeline.requestPixelCopySameFrame(
                                continuation = continuation,
                                window = window,
                                destinationBitmap = destinationBitmap,
                                pipeline = pipeline,
                                attemptCount = attemptCount,
                                maxAttempts = maxAttempts,
                                request = request,
                                attemptCapture = attemptCapture,
                                measurement = measurement,
                            )
                        } catch (e: Exception) {
                            // Retries back off linearly with the attempt count: attempt 3 waits
                            // 150 ms.
                            if (attemptCount.element < maxAttempts) {
                                pipeline.handler.postDelayed(
                                    PixelCopyAttemptRunnable(attemptCapture),
                                    (attemptCount.element * 50).toLong(),
                                )
                            } else {
                                // Once the attempts run out, the continuation resumes successfully
                                // but carries a Failure with reason -1, so the caller gets the
                                // error as a value, not an exception.
                                continuation.resumeWith(
                                    Result.success(
                                        PixelCopyCapturePayload(
                                            PixelCopyResult.Failure(
                                                PixelCopyException(
                                                    "Frame-synchronized scheduling failed after " +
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
                    // The callback is stored before it is posted so cleanup can remove it if the
                    // capture is cancelled first.
                    pendingFrameCallback.element = frameCb
                    choreographer.postFrameCallback(frameCb)
                } catch (e: Exception) {
                    // This uses the same backoff-or-fail policy for errors raised while starting
                    // the snapshot, measuring or posting the frame callback.
                    if (attemptCount.element < maxAttempts) {
                        pipeline.handler.postDelayed(
                            PixelCopyAttemptRunnable(attemptCapture),
                            (attemptCount.element * 50).toLong(),
                        )
                    } else {
                        continuation.resumeWith(
                            Result.success(
                                PixelCopyCapturePayload(
                                    PixelCopyResult.Failure(
                                        PixelCopyException(
                                            "Measurement collection failed after " +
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
                return true
            }
        }
        // The registration is recorded before it is added, so the next call or the cleanup can
        // find and remove it.
        pendingPreDraw.element = PendingPreDraw(view, preDrawListener)
        observer.addOnPreDrawListener(preDrawListener)
        // This forces a redraw on the next animation frame, so the pre-draw listener fires even
        // when nothing else is invalidating the view.
        view.postInvalidateOnAnimation()
    }
}
