package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import com.uxcam.screenaction.models.ViewRootData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adapter that captures frames through [FrameCaptureOrchestrator].
 */
class FrameCaptureAdapter(
    private val orchestrator: FrameCaptureOrchestrator,
    private val preferenceProvider: OcclusionPreferenceProvider? = null,
    private val snapshotProviderFactory: SnapshotProviderFactory? = null
) {
    
    /**
     * This scope is owned by the adapter and lives until release() is called. Coroutines still
     * running capture the Activity, so they keep it reachable until they finish.
     */
    private val captureScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Helper function to calculate actual dimensions when not provided
     */
    private fun calculateActualDimensions(activity: Activity, requestedWidth: Int, requestedHeight: Int): Pair<Int, Int> {
        // If dimensions are provided and valid, use them
        if (requestedWidth > 0 && requestedHeight > 0) {
            // Both values must be positive to be used as given. For example, 720x0 falls through
            // to measuring the window, so a caller cannot fix only one side.
            return Pair(requestedWidth, requestedHeight)
        }
        
        // Otherwise, get actual screen dimensions from the activity's window
        return try {
            val window = activity.window
            val decorView = window.decorView
            
            // Get the actual screen dimensions
            val actualWidth = decorView.width
            val actualHeight = decorView.height
            
            // If we couldn't get from decorView (too early), use display metrics
            if (actualWidth > 0 && actualHeight > 0) {
                // The decor view reports zero size before its first layout. In that case the
                // display metrics are used instead, and those may differ from the window's size in
                // multi-window mode.
                Pair(actualWidth, actualHeight)
            } else {
                val displayMetrics = activity.resources.displayMetrics
                Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
            }
        } catch (e: Exception) {

            // Common mobile device dimensions as last resort
            Pair(1080, 1920)
        }
    }
    
    /**
     * Detects if any of the view roots are Compose popups.
     */
    private fun detectComposePopups(viewRoots: List<ViewRootData>): Boolean {
        // This is true if any single root matches, so one popup marks the whole frame as Compose.
        return viewRoots.any { viewRootData ->
            isComposePopup(viewRootData.view)
        }
    }

    /**
     * Simple heuristic: Compose popups tend to have specific class names.
     */
    private fun isComposePopup(view: View): Boolean {
        return try {
            // The class name must contain both words, ignoring case. For example, a name with
            // "Popup" but not "compose" does not count.
            view.javaClass.name.contains("compose", ignoreCase = true) &&
            view.javaClass.name.contains("popup", ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Captures a frame and returns its bitmap and capture method,
     * or nulls when the feature is disabled or the capture fails.
     */
    suspend fun captureFrame(
        activity: Activity,
        viewRoots: List<ViewRootData>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null
    ): Pair<Bitmap?, String?> {
        // Check feature flag first
        if (!FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.IMPROVED_FRAME_CAPTURE_ARCHITECTURE)) {
            // When the flag is off, nothing is measured and nothing is captured; the result
            // matches a failed capture.
            return Pair(null, null)
        }
        
        return try {
            // Calculate actual dimensions if not provided
            val actualDimensions = calculateActualDimensions(activity, width, height)
            val actualWidth = actualDimensions.first
            val actualHeight = actualDimensions.second
            
            // Get occlusion preferences
            val occlusionPrefs = preferenceProvider?.getPreferences(activity, screenTagName) 
                ?: OcclusionPreferences()
            
            // Create snapshot provider with Compose available
            val snapshotProvider = snapshotProviderFactory?.create(
                enableOcclusionProcessing = true
            )
            
            // Create frame capture request for coroutine method
            val request = FrameCaptureRequest(
                activity = activity,
                viewRoots = viewRoots,
                scalingFactor = 1.0f, // Use 1.0 since we're providing exact dimensions
                isCompose = detectComposePopups(viewRoots),
                requirements = ResourceRequirements(
                    width = actualWidth,
                    height = actualHeight,
                    config = Bitmap.Config.ARGB_8888
                ),
                occlusionPreferences = occlusionPrefs,
                screenTagName = screenTagName,
                occlusionSnapshotProvider = snapshotProvider
            )
            
            // Execute capture using suspending method
            val result = orchestrator.captureFrame(request)
            // A failed Result and a thrown exception both collapse to a pair of nulls, so callers
            // cannot tell "disabled" from "failed" by the return value.
            result.fold(
                onSuccess = { frame -> Pair(frame.bitmap, frame.metadata.captureMethod) },
                onFailure = { Pair(null, null) }
            )
        } catch (e: Exception) {

            Pair(null, null)
        }
    }
    
    /**
     * Callback version of [captureFrame]; the callback runs on the main thread.
     */
    fun captureFrameAsync(
        activity: Activity,
        viewRoots: List<ViewRootData>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null,
        callback: (Bitmap?, String?) -> Unit
    ) {
        // Check feature flag first
        if (!FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.IMPROVED_FRAME_CAPTURE_ARCHITECTURE)) {
            callback(null, null)
            return
        }
        
        // Runs on the IO dispatcher under a SupervisorJob, so one failed capture does not cancel
        // the scope or later captures. Once release() has cancelled the scope, launch starts
        // nothing and the callback is never invoked.
        captureScope.launch {
            try {
                // Calculate actual dimensions if not provided
                val actualDimensions = calculateActualDimensions(activity, width, height)
                val actualWidth = actualDimensions.first
                val actualHeight = actualDimensions.second
                
                // Get occlusion preferences
                val occlusionPrefs = preferenceProvider?.getPreferences(activity, screenTagName) 
                    ?: OcclusionPreferences()
                
                // Create snapshot provider with Compose available
                val snapshotProvider = snapshotProviderFactory?.create(
                    enableOcclusionProcessing = true
                )
                
                // Create frame capture request for coroutine method
                val request = FrameCaptureRequest(
                    activity = activity,
                    viewRoots = viewRoots,
                    scalingFactor = 1.0f, // Use 1.0 since we're providing exact dimensions
                    isCompose = detectComposePopups(viewRoots),
                    requirements = ResourceRequirements(
                        width = actualWidth,
                        height = actualHeight,
                        config = Bitmap.Config.ARGB_8888
                    ),
                    occlusionPreferences = occlusionPrefs,
                    screenTagName = screenTagName,
                    occlusionSnapshotProvider = snapshotProvider
                )
                
                // Execute capture using suspending method
                val result = orchestrator.captureFrame(request)
                
                // The callback is only ever invoked on the main thread, including on failure. The
                // one exception is the disabled-flag path above, which calls back synchronously on
                // the caller's thread.
                withContext(Dispatchers.Main) {
                    result.fold(
                        onSuccess = { frame -> callback(frame.bitmap, frame.metadata.captureMethod) },
                        onFailure = { callback(null, null) }
                    )
                }
            } catch (e: Exception) {
                // Errors thrown while building the request or capturing are reported as a pair of
                // nulls, so the caller always receives exactly one callback per launched capture.
                withContext(Dispatchers.Main) {
                    callback(null, null)
                }
            }
        }
    }
    
    /**
     * Cleanup resources when adapter is no longer needed.
     */
    fun release() {
        // Running captures are cancelled. Cancellation is not an Exception the catch handles in a
        // way that reaches the callback on main, so pending callbacks may never fire.
        captureScope.cancel()
    }
}
