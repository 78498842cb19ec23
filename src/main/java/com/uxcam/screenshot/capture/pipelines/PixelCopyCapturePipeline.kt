/*
 * Captures the activity's window with android.view.PixelCopy in step with a rendered frame.
 * executeCapture suspends while PixelCopyScheduleAttempt posts a pre-draw registration for the
 * decor view; PixelCopyRegisterPreDraw starts the occlusion snapshot and a light measurement at
 * the pre-draw, and on the next frame requestPixelCopySameFrame copies the window into the pooled
 * bitmap. The snapshot latched at that pre-draw goes with the frame, its rects shifted by any
 * scroll between measurement and copy up to maxCompensationPx; a larger scroll takes the frame
 * again. PixelCopyCancelHandler removes what is still pending when the capture is cancelled.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Choreographer
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.capture.CaptureMethod
import com.uxcam.screenshot.capture.CaptureResources
import com.uxcam.screenshot.capture.CapturedFrame
import com.uxcam.screenshot.capture.FrameCapturePipeline
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.FrameMetadata
import com.uxcam.screenshot.capture.OcclusionRootSnapshot
import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.capture.OrchestratorConfig
import com.uxcam.screenshot.capture.PipelineCapabilities
import com.uxcam.screenshot.capture.ScrollPosition
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.jvm.internal.Ref
import kotlin.math.hypot

/**
 * Frame-synchronised PixelCopy capture of the request's activity window.
 */
internal class PixelCopyCapturePipeline(
    internal val config: OrchestratorConfig,
    override val telemetry: FrameCaptureTelemetry,
) : FrameCapturePipeline {

    override val captureMethod = CaptureMethod.PIXEL_COPY

    /** Main-thread handler for attempts, retries and PixelCopy callbacks. */
    internal val handler = Handler(Looper.getMainLooper())

    override suspend fun executeCapture(
        request: FrameCaptureRequest,
        resources: CaptureResources,
    ): Result<CapturedFrame> {
        val startMs = SystemClock.uptimeMillis()
        var frames = 0
        while (true) {
            val payload = requestFrame(request, resources.bitmap)
            frames++
            val result = payload.result
            if (result is PixelCopyResult.Failure) {
                payload.measurement?.snapshotDeferred?.cancel()
                return Result.failure(result.exception)
            }
            result as PixelCopyResult.Success
            // The snapshot started at the copied frame's pre-draw is the one latched for it; a
            // failed snapshot leaves the frame without one.
            val snapshot = try {
                payload.measurement?.snapshotDeferred?.await()
            } catch (_: Exception) {
                null
            }
            val compensation = compensateScrollDelta(
                payload.measurement?.copy(snapshot = snapshot),
                result.scrollPositionsAtCopy,
            )
            if (compensation.requiresRecapture) {
                telemetry.recordFrameDropped("scroll_delta_exceeded", compensation.maxDeltaMagnitude)
                if (frames < MAX_ATTEMPTS) continue
                return Result.failure(
                    PixelCopyException(
                        "Scroll delta ${compensation.maxDeltaMagnitude}px exceeded " +
                            "${config.maxCompensationPx}px after $frames frames",
                    ),
                )
            }
            return Result.success(
                CapturedFrame(
                    bitmap = resources.bitmap,
                    metadata = FrameMetadata(
                        captureMethod = "PixelCopy",
                        captureTimeMs = SystemClock.uptimeMillis() - startMs,
                    ),
                    occlusionSnapshot = compensation.snapshot,
                ),
            )
        }
    }

    /**
     * Suspends until one frame-synchronised copy of the window completes or fails.
     */
    private suspend fun requestFrame(
        request: FrameCaptureRequest,
        destinationBitmap: Bitmap,
    ): PixelCopyCapturePayload = suspendCancellableCoroutine { continuation ->
        val window = request.activity.window
        val attemptCount = Ref.IntRef()
        val pendingPreDraw = Ref.ObjectRef<PendingPreDraw?>()
        val pendingPreDrawRetry = Ref.ObjectRef<Choreographer.FrameCallback?>()
        val pendingFrameCallback = Ref.ObjectRef<Choreographer.FrameCallback?>()
        val pendingSnapshot = Ref.ObjectRef<Deferred<OcclusionSnapshot>?>()
        val registerPreDraw = Ref.ObjectRef<(View?) -> Unit>()
        val attemptCapture = Ref.ObjectRef<() -> Unit>()

        registerPreDraw.element = PixelCopyRegisterPreDraw(
            continuation, pendingPreDraw, pendingPreDrawRetry, registerPreDraw, window,
            pendingSnapshot, this, request, pendingFrameCallback, attemptCount, MAX_ATTEMPTS,
            SystemClock.uptimeMillis(), attemptCapture, destinationBitmap,
        )
        attemptCapture.element = PixelCopyScheduleAttempt(
            continuation, attemptCount, handler, MAX_ATTEMPTS, this, registerPreDraw, window,
            attemptCapture,
        )
        continuation.invokeOnCancellation(
            PixelCopyCancelHandler(
                handler, pendingSnapshot, pendingPreDraw, pendingFrameCallback, pendingPreDrawRetry,
            ),
        )
        attemptCapture.element()
    }

    /**
     * Builds the occlusion snapshot for the frame with the request's provider.
     */
    internal suspend fun snapshotOcclusion(request: FrameCaptureRequest): OcclusionSnapshot {
        val provider = request.occlusionSnapshotProvider
            ?: throw PixelCopyException("No occlusion snapshot provider")
        return provider.captureSnapshot(request)
            ?: throw PixelCopyException("Occlusion snapshot unavailable")
    }

    /**
     * Records the scroll offsets and scroll ancestry of the view roots at the pre-draw. The
     * snapshot itself is left pending in [snapshotDeferred].
     */
    internal fun collectFrameMeasurementLiteOnMain(
        request: FrameCaptureRequest,
        snapshotDeferred: Deferred<OcclusionSnapshot>?,
    ): FrameMeasurement {
        val positions = HashMap<Int, Map<Int, ScrollPosition>>()
        val ancestry = HashMap<Int, List<Int>>()
        request.viewRoots.forEachIndexed { index, root ->
            val rootPositions = HashMap<Int, ScrollPosition>()
            collectScrollPositions(root.view, emptyList(), rootPositions, ancestry)
            positions[index] = rootPositions
        }
        return FrameMeasurement(
            snapshot = null,
            beforeScrollPositions = positions,
            measuredAtMs = SystemClock.uptimeMillis(),
            ancestryByViewId = ancestry,
            snapshotDeferred = snapshotDeferred,
        )
    }

    /**
     * Scroll offsets of the scrollable views, keyed by root index, then by view id.
     */
    internal fun captureScrollPositions(viewRoots: List<ViewRootData>): Map<Int, Map<Int, ScrollPosition>> {
        val positions = HashMap<Int, Map<Int, ScrollPosition>>()
        viewRoots.forEachIndexed { index, root ->
            val rootPositions = HashMap<Int, ScrollPosition>()
            collectScrollPositions(root.view, emptyList(), rootPositions, null)
            positions[index] = rootPositions
        }
        return positions
    }

    /**
     * The fastest scroll among views present in both readings, in pixels per millisecond.
     */
    internal fun computeMaxScrollVelocityPxPerMs(
        before: Map<Int, Map<Int, ScrollPosition>>,
        current: Map<Int, Map<Int, ScrollPosition>>,
        elapsedMs: Long,
    ): Float {
        var maxVelocity = 0f
        current.forEach { (rootIndex, positions) ->
            val previous = before[rootIndex] ?: return@forEach
            positions.forEach { (viewId, position) ->
                val old = previous[viewId] ?: return@forEach
                val distance = hypot(
                    (position.scrollX - old.scrollX).toFloat(),
                    (position.scrollY - old.scrollY).toFloat(),
                )
                maxVelocity = maxOf(maxVelocity, distance / elapsedMs)
            }
        }
        return maxVelocity
    }

    /**
     * Shifts the measured snapshot's rects by the scroll of their scrollable ancestors between
     * measurement and copy. A shift beyond maxCompensationPx asks for the frame to be taken again.
     */
    private fun compensateScrollDelta(
        measurement: FrameMeasurement?,
        positionsAtCopy: Map<Int, Map<Int, ScrollPosition>>,
    ): CompensationResult {
        val snapshot = measurement?.snapshot
        if (snapshot == null || !config.enableScrollDeltaCompensation || !config.syntheticCompensationEnabled) {
            return CompensationResult(snapshot, 0f, false)
        }
        // Ancestry is keyed by view id alone, so the readings are looked up across roots.
        val before = HashMap<Int, ScrollPosition>()
        measurement.beforeScrollPositions.values.forEach { before.putAll(it) }
        val after = HashMap<Int, ScrollPosition>()
        positionsAtCopy.values.forEach { after.putAll(it) }

        var maxMagnitude = 0f
        var maxDeltaX = 0f
        var maxDeltaY = 0f
        val roots = snapshot.roots.map { root ->
            OcclusionRootSnapshot(
                root.rootData,
                root.rects.map { rect ->
                    var deltaX = 0
                    var deltaY = 0
                    measurement.ancestryByViewId[rect.viewId]?.forEach { ancestorId ->
                        val old = before[ancestorId]
                        val new = after[ancestorId]
                        if (old != null && new != null) {
                            deltaX += new.scrollX - old.scrollX
                            deltaY += new.scrollY - old.scrollY
                        }
                    }
                    if (deltaX == 0 && deltaY == 0) {
                        rect
                    } else {
                        val magnitude = hypot(deltaX.toFloat(), deltaY.toFloat())
                        if (magnitude > maxMagnitude) {
                            maxMagnitude = magnitude
                            maxDeltaX = deltaX.toFloat()
                            maxDeltaY = deltaY.toFloat()
                        }
                        // Scrolling by +d moves the content, and the view with it, by -d.
                        rect.copy(
                            windowRect = RectF(rect.windowRect).apply { offset(-deltaX.toFloat(), -deltaY.toFloat()) },
                            screenRect = RectF(rect.screenRect).apply { offset(-deltaX.toFloat(), -deltaY.toFloat()) },
                        )
                    }
                },
            )
        }
        if (maxMagnitude == 0f) return CompensationResult(snapshot, 0f, false)
        if (maxMagnitude > config.maxCompensationPx) {
            return CompensationResult(snapshot, maxMagnitude, true)
        }
        telemetry.recordCompensationApplied(maxDeltaX, maxDeltaY, maxMagnitude)
        return CompensationResult(snapshot.copy(roots = roots), maxMagnitude, false)
    }

    /**
     * Walks [view]'s tree, recording each scrollable view's offsets and, when [ancestry] is given,
     * the scrollable ancestors of every view below one.
     */
    private fun collectScrollPositions(
        view: View,
        scrollAncestors: List<Int>,
        positions: MutableMap<Int, ScrollPosition>,
        ancestry: MutableMap<Int, List<Int>>?,
    ) {
        val viewId = System.identityHashCode(view)
        if (scrollAncestors.isNotEmpty()) ancestry?.put(viewId, scrollAncestors)
        var childAncestors = scrollAncestors
        if (isScrollable(view)) {
            positions[viewId] = ScrollPosition(view.scrollX, view.scrollY)
            childAncestors = scrollAncestors + viewId
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i) ?: continue
                collectScrollPositions(child, childAncestors, positions, ancestry)
            }
        }
    }

    private fun isScrollable(view: View): Boolean =
        view.scrollX != 0 || view.scrollY != 0 ||
            view.canScrollVertically(1) || view.canScrollVertically(-1) ||
            view.canScrollHorizontally(1) || view.canScrollHorizontally(-1)

    override fun getCapabilities(): PipelineCapabilities = PipelineCapabilities(
        supportsHardwareAcceleration = true,
        supportsAsyncCapture = true,
        maxBitmapSize = Size(Int.MAX_VALUE, Int.MAX_VALUE),
        supportedConfigs = listOf(Bitmap.Config.ARGB_8888),
        requiresMainThread = false
    )

    companion object {
        private const val MAX_ATTEMPTS = 3

        /**
         * The window's decor view, or null when it has not been created yet.
         */
        internal fun resolveDecorView(window: Window): View? = window.peekDecorView()

        /**
         * Tries the pre-draw registration again on the next frame, when the decor view or its
         * tree observer was not usable. [reason] says which.
         */
        @Suppress("UNUSED_PARAMETER")
        internal fun schedulePreDrawRetry(
            continuation: CancellableContinuation<PixelCopyCapturePayload>,
            pendingPreDrawRetry: Ref.ObjectRef<Choreographer.FrameCallback?>,
            registerPreDraw: Ref.ObjectRef<(View?) -> Unit>,
            window: Window,
            reason: String,
        ) {
            if (!continuation.isActive) return
            val retry = Choreographer.FrameCallback {
                pendingPreDrawRetry.element = null
                if (!continuation.isActive) return@FrameCallback
                try {
                    registerPreDraw.element?.invoke(resolveDecorView(window))
                } catch (_: Exception) {
                }
            }
            // Stored before posting so the cancel handler can remove it.
            pendingPreDrawRetry.element = retry
            Choreographer.getInstance().postFrameCallback(retry)
        }

        /**
         * Requests the copy of the window into [destinationBitmap] in the current frame, reading
         * the scroll offsets the copy corresponds to. A failed copy is retried with linear backoff
         * until [maxAttempts], then resumes the continuation with a Failure.
         */
        internal fun requestPixelCopySameFrame(
            continuation: CancellableContinuation<PixelCopyCapturePayload>,
            window: Window,
            destinationBitmap: Bitmap,
            pipeline: PixelCopyCapturePipeline,
            attemptCount: Ref.IntRef,
            maxAttempts: Int,
            request: FrameCaptureRequest,
            attemptCapture: Ref.ObjectRef<() -> Unit>,
            measurement: FrameMeasurement,
        ) {
            val positionsAtCopy = try {
                pipeline.captureScrollPositions(request.viewRoots)
            } catch (_: Exception) {
                emptyMap()
            }
            PixelCopy.request(
                window,
                destinationBitmap,
                { copyResult ->
                    pipeline.telemetry.recordPixelCopyResult(copyResult, attemptCount.element)
                    if (!continuation.isActive) return@request
                    if (copyResult == PixelCopy.SUCCESS) {
                        continuation.resumeWith(
                            Result.success(
                                PixelCopyCapturePayload(PixelCopyResult.Success(positionsAtCopy), measurement),
                            ),
                        )
                    } else if (attemptCount.element < maxAttempts) {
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
                                            "PixelCopy failed with result $copyResult after " +
                                                "${attemptCount.element} attempts",
                                        ),
                                        reason = copyResult,
                                        attempts = attemptCount.element,
                                    ),
                                    measurement,
                                ),
                            ),
                        )
                    }
                },
                pipeline.handler,
            )
        }

        /**
         * Removes the pending pre-draw listener and frame callbacks of a capture. Runs on the
         * main thread, where they were registered.
         */
        internal fun cleanUpFrameSync(
            pendingPreDraw: Ref.ObjectRef<PendingPreDraw?>,
            pendingFrameCallback: Ref.ObjectRef<Choreographer.FrameCallback?>,
            pendingPreDrawRetry: Ref.ObjectRef<Choreographer.FrameCallback?>,
        ) {
            pendingPreDraw.element?.remove()
            pendingPreDraw.element = null
            val choreographer = Choreographer.getInstance()
            pendingFrameCallback.element?.let { choreographer.removeFrameCallback(it) }
            pendingFrameCallback.element = null
            pendingPreDrawRetry.element?.let { choreographer.removeFrameCallback(it) }
            pendingPreDrawRetry.element = null
        }
    }
}
