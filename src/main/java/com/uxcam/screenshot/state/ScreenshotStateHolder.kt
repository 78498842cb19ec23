package com.uxcam.screenshot.state

import android.graphics.Rect
import com.uxcam.screenaction.models.UXCamOccludeView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds what was marked by hand to hide: rects in window coordinates, and views.
 */
class ScreenshotStateHolder {
    @Volatile
    var rectsToHide: List<Rect?>? = null

    val viewsToHide: MutableList<UXCamOccludeView> = CopyOnWriteArrayList()
}
