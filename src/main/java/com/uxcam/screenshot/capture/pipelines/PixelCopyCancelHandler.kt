/*
 * Releases a capture's pending frame-sync hooks and cancels its occlusion snapshot.
 */
package com.uxcam.screenshot.capture.pipelines

import android.os.Handler
import android.view.Choreographer
import com.uxcam.screenshot.capture.OcclusionSnapshot
import kotlinx.coroutines.Deferred
import kotlin.jvm.internal.Ref

internal class PixelCopyCancelHandler(
    private val mainHandler: Handler,
    private val pendingSnapshot: Ref.ObjectRef<Deferred<OcclusionSnapshot>?>,
    private val pendingPreDraw: Ref.ObjectRef<PendingPreDraw?>,
    private val pendingFrameCallback: Ref.ObjectRef<Choreographer.FrameCallback?>,
    private val pendingPreDrawRetry: Ref.ObjectRef<Choreographer.FrameCallback?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Cleanup is posted to the main handler, so the listener and Choreographer removals run on
        // the thread that registered them.
        mainHandler.post {
            PixelCopyCapturePipeline.cleanUpFrameSync(
                pendingPreDraw,
                pendingFrameCallback,
                pendingPreDrawRetry,
            )
        }
        try {
            // Cancelling the snapshot happens at once on the calling thread, and any exception is
            // ignored.
            pendingSnapshot.element?.cancel()
        } catch (_: Exception) {
        }
    }
}
