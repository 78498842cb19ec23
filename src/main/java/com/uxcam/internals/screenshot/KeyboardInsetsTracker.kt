package com.uxcam.internals.screenshot

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.WindowInsets

/**
 * Tracks the soft keyboard from the IME inset of the activity's root window insets.
 * Call [updateInsets] on the main thread before reading.
 */
class KeyboardInsetsTracker {
    var keyboardVisible: Boolean = false
        private set

    /** The keyboard's size at the origin: its bottom is the keyboard's height; empty when hidden. */
    var keyboardRect: Rect = Rect()
        private set

    private var windowRect: Rect = Rect()

    /** The keyboard's height from the last reading that showed it. */
    var fallbackHeight: Int = 0
        private set

    @Suppress("DEPRECATION")
    fun updateInsets(activity: Activity) {
        val decorView = activity.window.decorView
        val insets = decorView.rootWindowInsets
        // Before Android 11 there is no IME inset type; the keyboard is what the system window
        // inset adds to the stable one.
        val imeHeight = when {
            insets == null -> 0
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> insets.getInsets(WindowInsets.Type.ime()).bottom
            else -> insets.systemWindowInsetBottom - insets.stableInsetBottom
        }
        keyboardVisible = imeHeight > 0
        if (keyboardVisible) {
            windowRect = Rect(0, decorView.height - imeHeight, decorView.width, decorView.height)
            keyboardRect = Rect(0, 0, decorView.width, imeHeight)
            fallbackHeight = imeHeight
        } else {
            keyboardRect = Rect()
        }
    }

    /** The keyboard's area in window coordinates; empty when hidden. */
    fun overlayRects(): List<Rect> = if (keyboardVisible) listOf(Rect(windowRect)) else emptyList()
}
