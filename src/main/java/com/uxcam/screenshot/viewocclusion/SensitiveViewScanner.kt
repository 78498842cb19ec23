package com.uxcam.screenshot.viewocclusion

import android.view.View

/**
 * Walks a view root and returns the views to occlude automatically.
 */
interface SensitiveViewScanner {
    fun scan(
        root: View,
        screenTag: String,
        detectPasswordFields: Boolean,
        occludeTextFields: Boolean
    ): List<View>
}
