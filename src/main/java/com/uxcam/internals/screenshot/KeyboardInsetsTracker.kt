package com.uxcam.internals.screenshot

import android.app.Activity
import android.graphics.Rect
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Tracks the soft keyboard from the IME inset of the activity's root window insets.
 * Call [updateInsets] on the main thread before reading.
 */
class KeyboardInsetsTracker {
    var keyboardVisible: Boolean = false
        private set

    /** The keyboard's area in window coordinates; empty when hidden. */
    var keyboardRect: Rect = Rect()
        private set

    /** The keyboard's height from the last reading that showed it. */
    var fallbackHeight: Int = 0
        private set

    fun updateInsets(activity: Activity) {
        val decorView = activity.window.decorView
        val imeHeight = ViewCompat.getRootWindowInsets(decorView)
            ?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
        keyboardVisible = imeHeight > 0
        if (keyboardVisible) {
            keyboardRect = Rect(0, decorView.height - imeHeight, decorView.width, decorView.height)
            fallbackHeight = imeHeight
        } else {
            keyboardRect = Rect()
        }
    }

    fun overlayRects(): List<Rect> = if (keyboardVisible) listOf(Rect(keyboardRect)) else emptyList()
}
