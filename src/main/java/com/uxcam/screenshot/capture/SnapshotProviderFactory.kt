/*
 * Builds an OcclusionSnapshotProvider whose captureSnapshot runs three steps in order. First it
 * rescans sensitive views on the main thread and updates the registry. Then, only when a feature
 * flag is on, it collects WebView rects. Last, it asks the OcclusionProcessor for a snapshot and
 * attaches those rects. The scan runs first so the registry is already updated when
 * prepareSnapshot is called. Every step catches its own exceptions, so a failed scan leaves out
 * that data instead of aborting the capture.
 */
package com.uxcam.screenshot.capture

import android.view.ViewGroup

import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.occlusion.ScreenId
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.screenshot.viewocclusion.ViewRoot
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Factory that creates process-stage snapshot providers from existing processor/scanner components.
 */
class SnapshotProviderFactory(
    private val occlusionProcessor: OcclusionProcessor?,
    private val sensitiveViewScanner: SensitiveViewScanner?,
    private val sensitiveViewRegistry: SensitiveViewRegistry?,
    private val occlusionDecisionRepository: OcclusionDecisionRepository?,
    private val webViewOcclusionScanner: WebViewOcclusionScanner? = null
) {
    /**
     * Creates a snapshot provider backed by OcclusionProcessor.
     * Also runs sensitive view scanning before each snapshot so views are registered.
     *
     * @param enableOcclusionProcessing When false, returns null (no occlusion applied)
     */
    fun create(enableOcclusionProcessing: Boolean = true): OcclusionSnapshotProvider? {
        // Both a disabled flag and a missing processor give a null provider, so callers must treat
        // null as "no occlusion".
        val resolvedProcessor = if (enableOcclusionProcessing) occlusionProcessor else null
        if (resolvedProcessor == null) return null

        return object : OcclusionSnapshotProvider {
            override suspend fun captureSnapshot(request: FrameCaptureRequest): OcclusionSnapshot? {
                // Any exception from the scans or from prepareSnapshot becomes a null snapshot
                // rather than a failed capture.
                return try {
                    // Scan and register sensitive views before preparing the snapshot
                    if (sensitiveViewScanner != null && sensitiveViewRegistry != null) {
                        scanSensitiveViews(request)
                    }

                    // Scan WebViews when the new pipeline flag is enabled
                    val webViewRects = if (
                        FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED) &&
                        webViewOcclusionScanner != null
                    ) {
                        // This stays null when the flag is off or no WebView scanner exists, so
                        // the copied snapshot then carries null webViewRects.
                        scanWebViews(request)
                    } else {
                        null
                    }

                    // prepareSnapshot may return null; no snapshot is produced then
                    resolvedProcessor.prepareSnapshot(request)?.copy(
                        webViewRects = webViewRects
                    )
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Runs a fresh scan of all view roots and re-registers sensitive views in the registry.
     *
     * Runs on the main thread (withContext Dispatchers.Main.immediate) because the scanner
     * works on the view hierarchy.
     */
    private suspend fun scanSensitiveViews(request: FrameCaptureRequest) {
        val scanner = sensitiveViewScanner ?: return
        val registry = sensitiveViewRegistry ?: return
        // Main.immediate runs the block inline when the caller is already on the main thread and
        // dispatches to it otherwise.
        withContext(Dispatchers.Main.immediate) {
            try {
                // With no screenTagName, the activity's simple class name is used; for example, an
                // activity class named MainActivity gives the tag "MainActivity".
                val screenTag = request.screenTagName ?: request.activity.javaClass.simpleName
                val shouldOccludeTextFields = occlusionDecisionRepository
                    ?.shouldOccludeTextFields(ScreenId(screenTag))
                    ?: false
                // Scan each view root separately so dialogs/popups are covered as well.
                request.viewRoots.forEach { viewRootData ->
                    try {
                        val root = viewRootData.view
                        // Roots that are not ViewGroups are skipped, so their registry entries are
                        // neither replaced nor rebound.
                        if (root is ViewGroup) {
                            // The registry key is built from root.rootView, while the scan itself
                            // walks root.
                            val viewRoot = ViewRoot(root.rootView)
                            val scannedRects = scanner.scan(
                                root,
                                screenTag,
                                true,
                                shouldOccludeTextFields
                            )
                            // Auto-detected rects for this root are replaced before manual
                            // descriptors are bound, so each capture starts from a fresh auto
                            // scan.
                            registry.replaceAuto(viewRoot, scannedRects)
                            // Bind manual descriptors for this root
                            registry.bindManualDescriptors(viewRootData.view)
                        }
                    } catch (_: Exception) {
                        // Individual root scan failure must not break capture or
                        // prevent scanning of the next root.
                    }
                }
            } catch (_: Exception) {
                // Scan failure must not break capture
            }
        }
    }

    /**
     * Scans all WebViews across all view roots and returns their rects, or null when none are found.
     * Called when the `webview_occlusion_new_pipeline_enabled` feature flag is on.
     */
    private suspend fun scanWebViews(request: FrameCaptureRequest): List<WebViewRectSnapshot>? {
        return try {
            val screenTag = request.screenTagName ?: request.activity.javaClass.simpleName
            val shouldOccludeTextFields = occlusionDecisionRepository
                ?.shouldOccludeTextFields(ScreenId(screenTag))
                ?: false
            // The scanner is checked only after the text-field decision is looked up, so a missing
            // scanner still triggers that repository call before returning null.
            val scanner = webViewOcclusionScanner ?: return null
            // Scan across all view roots so dialog/popup WebViews are discovered too.
            val result = scanner.scanAllWebViews(
                request.activity,
                request.viewRoots.map { it.view },
                shouldOccludeTextFields,
                500L
            )
            // An empty result collapses to null, so callers only need to check for null to know
            // that no WebViews were found.
            result.ifEmpty { null }
        } catch (_: Exception) {
            // WebView scan failure must not break capture
            null
        }
    }

    companion object {
        private const val TAG = "SnapshotProviderFactory"
    }
}
