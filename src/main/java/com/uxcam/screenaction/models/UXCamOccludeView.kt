package com.uxcam.screenaction.models

import android.view.View
import java.lang.ref.WeakReference

/**
 * A view marked by hand to hide; held weakly so marking it does not keep it alive.
 */
class UXCamOccludeView(view: View) {
    val view: WeakReference<View> = WeakReference(view)
}
