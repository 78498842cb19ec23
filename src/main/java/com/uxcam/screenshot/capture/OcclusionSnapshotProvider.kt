package com.uxcam.screenshot.capture

/**
 * Contract for capturing the view hierarchy and building occlusion data.
 */
interface OcclusionSnapshotProvider {
    /**
     * Capture the current view hierarchy and build occlusion snapshot data.
     *
     * @param request Frame capture request
     * @return Occlusion snapshot for the request
     */
    suspend fun captureSnapshot(request: FrameCaptureRequest): OcclusionSnapshot?
}
