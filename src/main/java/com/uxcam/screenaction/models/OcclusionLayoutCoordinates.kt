/*
 * Exposes a layout element's bounds in window coordinates and whether it is attached.
 */
package com.uxcam.screenaction.models

import android.graphics.RectF

interface OcclusionLayoutCoordinates {
    fun boundsInWindow(): RectF
    fun isAttached(): Boolean
}
