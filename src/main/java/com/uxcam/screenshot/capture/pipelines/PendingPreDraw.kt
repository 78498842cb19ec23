package com.uxcam.screenshot.capture.pipelines

import android.view.View
import android.view.ViewTreeObserver

/**
 * A pre-draw listener registered on a view's tree observer, kept so it can be removed later.
 */
internal class PendingPreDraw(
    private val view: View,
    private val listener: ViewTreeObserver.OnPreDrawListener,
) {

    fun remove() {
        // A dead observer or a detached view makes removal fail; the listener is gone either way.
        try {
            val observer = view.viewTreeObserver
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(listener)
            }
        } catch (_: Exception) {
        }
    }
}
