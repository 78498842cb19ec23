package com.uxcam.screenaction.models

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/**
 * One window of the app: its root view, its frame on screen and its window layout params.
 */
data class ViewRootData(
    val view: View,
    val winFrame: Rect,
    val layoutParams: WindowManager.LayoutParams
)
