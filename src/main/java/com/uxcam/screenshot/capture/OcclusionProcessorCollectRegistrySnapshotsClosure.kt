package com.uxcam.screenshot.capture

import com.uxcam.screenshot.viewocclusion.ViewRoot

import kotlinx.coroutines.CoroutineScope

/**
 * Collects per-root occlusion snapshots from the sensitive view registry into [snapshots].
 * Roots without any occluded view, or whose query fails, are skipped.
 */
internal class OcclusionProcessorCollectRegistrySnapshotsClosure(
    private val request: FrameCaptureRequest,
    private val processor: OcclusionProcessor,
    private val snapshots: MutableList<OcclusionRootSnapshot>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (root in request.viewRoots) {
            try {
                val occluded = processor.sensitiveViewRegistry
                    .allOccludedViews(ViewRoot(root.view.rootView))
                if (occluded.isEmpty()) continue

                val rootSnapshots = occluded.mapNotNull { entry -> processor.buildRectSnapshot(entry, root) }

                if (rootSnapshots.isNotEmpty()) {
                    snapshots.add(OcclusionRootSnapshot(root, rootSnapshots))
                }
            } catch (e: Exception) {
                // a failing root is skipped
            }
        }
    }
}
