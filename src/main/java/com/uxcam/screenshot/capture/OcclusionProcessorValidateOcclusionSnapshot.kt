/*
 * Checks each rect of each root in an occlusion snapshot against the request's live view roots. It
 * tallies the results into caller-owned IntRefs and reports each problem view to telemetry with a
 * reason.
 */
package com.uxcam.screenshot.capture

import android.view.View

import kotlin.jvm.internal.Ref

/**
 * Validate that occlusion snapshot targets are still valid.
 */
internal fun OcclusionProcessor.validateOcclusionSnapshotChecks(
    snapshot: OcclusionSnapshot,
    request: FrameCaptureRequest,
    totalViewsChecked: Ref.IntRef,
    detachedViewCount: Ref.IntRef,
    staleViewCount: Ref.IntRef,
) {
    for (root in snapshot.roots) {
        for (rect in root.rects) {
            totalViewsChecked.element++
            val view = findViewById(rect.viewId, request.viewRoots)
            // The branches are exclusive, so a rect adds to at most one of the detached or stale
            // counts, and a view that cannot be found counts as detached.
            if (view == null) {
                detachedViewCount.element++
                telemetry.recordStaleSnapshot("view_not_found", rect.viewId)
            } else if (!view.isAttachedToWindow) {
                detachedViewCount.element++
                telemetry.recordStaleSnapshot("view_detached", rect.viewId)
            } else if (!view.isShown || view.visibility != View.VISIBLE) {
                staleViewCount.element++
                telemetry.recordStaleSnapshot("view_hidden", rect.viewId)
            }
        }
    }
}
