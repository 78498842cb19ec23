package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * A stable name for the screen a context belongs to: the class name of its Activity, found by
 * unwrapping ContextWrappers. Null when no Activity is found, which descriptors treat as a wildcard.
 */
internal fun signature(context: Context?): String? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current.javaClass.name
        current = current.baseContext
    }
    return null
}
