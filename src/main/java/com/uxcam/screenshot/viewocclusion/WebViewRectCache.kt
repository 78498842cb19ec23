package com.uxcam.screenshot.viewocclusion

import com.uxcam.screenshot.capture.WebViewRectSnapshot

/**
 * Keeps the last rect snapshot of each WebView, keyed by the WebView's ID.
 */
interface WebViewRectCache {
    fun put(webViewId: Int, snapshot: WebViewRectSnapshot)

    /** Returns the cached snapshot, or null when there is none or it has expired. */
    fun get(webViewId: Int): WebViewRectSnapshot?

    fun invalidate(webViewId: Int)

    fun invalidateAll()
}
