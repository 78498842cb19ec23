package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.webkit.WebView
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import java.lang.ref.WeakReference

/**
 * Captures the activity's screen with the sensitive elements of one WebView covered.
 */
interface WebViewOcclusion {
    /**
     * Captures the screen, covers the WebView's sensitive elements (all text fields too when
     * [autoOccludeTextView] is set) and hands the bitmap to [onOccludedBitmapReady].
     */
    fun captureOccludedScreenshotAndReturnBitmap(
        activity: Activity?,
        webViewReferenceToOcclude: WeakReference<WebView>?,
        autoOccludeTextView: UXCamOccludeAllTextFields?,
        onOccludedBitmapReady: OnOccludedBitmapReady?
    )
}
