package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONTokener

/**
 * Collects the screen rects of the sensitive elements of every WebView under a set of view roots,
 * with the collection script [WebViewOcclusionImplV2] defines, and keeps them in [rectCache].
 * A WebView that does not answer within [timeoutMs] gets its cached snapshot marked as fallback,
 * or, with none cached, a fallback snapshot covering the whole WebView.
 */
class WebViewOcclusionScanner(
    private val timeoutMs: Long,
    private val rectCache: WebViewRectCache
) {

    /**
     * Returns one snapshot per WebView found under [rootViews]; waits at most
     * [timeoutMs] (and never more than [maxWaitMs]) for the WebViews to answer.
     */
    suspend fun scanAllWebViews(
        activity: Activity,
        rootViews: List<View>,
        occludeTextFields: Boolean,
        maxWaitMs: Long
    ): List<WebViewRectSnapshot> = withContext(Dispatchers.Main.immediate) {
        val webViews = ArrayList<WebView>()
        rootViews.forEach { collectWebViews(it, webViews) }

        val definition = WebViewOcclusionImplV2.buildJSFunctionDefinition(occludeTextFields)
        // All WebViews are asked at once, so they share one wait.
        val answers = webViews.map { it to requestRects(it, definition) }
        withTimeoutOrNull(minOf(timeoutMs, maxWaitMs)) {
            answers.forEach { it.second.await() }
        }

        answers.map { (webView, answer) ->
            val rects = if (answer.isCompleted) parseRects(answer.await()) else null
            if (rects != null) {
                snapshotOf(webView, rects, isFallback = false).also { rectCache.put(it.webViewId, it) }
            } else {
                fallbackSnapshot(webView)
            }
        }
    }

    private fun collectWebViews(view: View, out: MutableList<WebView>) {
        if (view is WebView) {
            out.add(view)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectWebViews(view.getChildAt(i), out)
            }
        }
    }

    /** Defines the collection function and calls it in one evaluation; completes with its result. */
    private fun requestRects(webView: WebView, definition: String): CompletableDeferred<String?> {
        val answer = CompletableDeferred<String?>()
        try {
            val location = IntArray(2)
            webView.getLocationOnScreen(location)
            webView.evaluateJavascript(definition + WebViewOcclusionImplV2.buildJSFunctionCall(location)) {
                answer.complete(it)
            }
        } catch (_: Exception) {
            answer.complete(null)
        }
        return answer
    }

    /**
     * Reads the script's result (a JSON string holding the array) into screen rects; null when it
     * holds no array, as when the script failed.
     */
    private fun parseRects(result: String?): List<RectF>? {
        if (result == null) return null
        return try {
            val array = JSONArray(JSONTokener(result).nextValue() as? String ?: return null)
            (0 until array.length()).mapNotNull { i ->
                val rect = array.optJSONObject(i)?.optJSONArray("rect")
                if (rect == null || rect.length() < 4) {
                    null
                } else {
                    RectF(
                        rect.getDouble(0).toFloat(),
                        rect.getDouble(1).toFloat(),
                        rect.getDouble(2).toFloat(),
                        rect.getDouble(3).toFloat()
                    )
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun fallbackSnapshot(webView: WebView): WebViewRectSnapshot {
        rectCache.get(System.identityHashCode(webView))?.let { return it.copy(isFallback = true) }
        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        val whole = RectF(
            location[0].toFloat(),
            location[1].toFloat(),
            (location[0] + webView.width).toFloat(),
            (location[1] + webView.height).toFloat()
        )
        return snapshotOf(webView, listOf(whole), isFallback = true)
    }

    private fun snapshotOf(webView: WebView, rects: List<RectF>, isFallback: Boolean) = WebViewRectSnapshot(
        webViewId = System.identityHashCode(webView),
        rects = rects,
        url = webView.url,
        scrollX = webView.scrollX,
        scrollY = webView.scrollY,
        capturedAtMs = SystemClock.uptimeMillis(),
        isFallback = isFallback
    )
}
