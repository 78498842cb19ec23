package com.uxcam.screenshot.capture

import android.graphics.RectF

/**
 * Immutable snapshot of sensitive WebView rects.
 *
 * @property webViewId Identifier of the WebView the rects belong to.
 * @property rects Bounding boxes of the sensitive elements.
 * @property url The WebView URL at capture time, if known.
 * @property scrollX Horizontal scroll offset at capture time.
 * @property scrollY Vertical scroll offset at capture time.
 * @property capturedAtMs Timestamp in milliseconds when this snapshot was captured.
 * @property isFallback Whether this snapshot is a fallback snapshot.
 * @property samples Timed rect samples; empty by default.
 */
data class WebViewRectSnapshot(
    val webViewId: Int,
    val rects: List<RectF>,
    val url: String?,
    val scrollX: Int,
    val scrollY: Int,
    val capturedAtMs: Long,
    val isFallback: Boolean = false,
    val samples: List<TimedRectSample> = emptyList()
)
