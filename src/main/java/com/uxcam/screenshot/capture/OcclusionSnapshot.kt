package com.uxcam.screenshot.capture

import android.os.SystemClock

data class OcclusionSnapshot(
    val roots: List<OcclusionRootSnapshot>,
    val capturedAtMs: Long = SystemClock.uptimeMillis(),
    val scrollSnapshot: ScrollSnapshot? = null,
    // WebView occlusion rects; null when none were captured.
    val webViewRects: List<WebViewRectSnapshot>? = null,
)
