package com.uxcam.screenshot.capture

import android.app.Activity
import com.uxcam.screenaction.models.ViewRootData

/**
 * One frame to capture: the activity and its window roots, the bitmap it needs and the occlusion
 * inputs for the screen.
 */
data class FrameCaptureRequest(
    val activity: Activity,
    val viewRoots: List<ViewRootData>,
    val scalingFactor: Float = 1.0f,
    val isCompose: Boolean = false,
    val requirements: ResourceRequirements,
    val occlusionPreferences: OcclusionPreferences = OcclusionPreferences(),
    val screenTagName: String? = null,
    val occlusionSnapshotProvider: OcclusionSnapshotProvider? = null
)
