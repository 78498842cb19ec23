package com.uxcam.screenshot.viewocclusion

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stands in for a WebView's JavaScript engine: the rect collection call gets [rects] back, moved by
 * the screen location the call passes and JSON-quoted as a page's `JSON.stringify` answer arrives;
 * any other script gets "null". Answers come later on the main looper, as a real WebView's do, and
 * [lateMs] later still for a script holding [lateText].
 * The page is at zoom 1, and the WebView takes the frame its parent gives it (Robolectric's WebView
 * reports a scale of 0 and keeps an empty frame).
 */
@Implements(WebView::class)
class ShadowRectWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        calls++
        val call = CALL.find(script)
        val answer = if (call == null) "null" else rawAnswer ?: run {
            val (x, y) = call.destructured.toList().map { it.toInt() }
            val page = rects ?: return
            JSONObject.quote(JSONArray(page.mapIndexed { i, r ->
                JSONObject().put("id", "e$i").put("type", "input")
                    .put("rect", JSONArray(listOf(r.left + x, r.top + y, r.right + x, r.bottom + y)))
            }).toString())
        }
        val delay = if (lateText?.let { script.contains(it) } == true) lateMs else 0L
        Handler(Looper.getMainLooper()).postDelayed({ callback?.onReceiveValue(answer) }, delay)
    }

    @Implementation
    protected fun getScale(): Float = 1f

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        realView.left = left
        realView.top = top
        realView.right = right
        realView.bottom = bottom
        return true
    }

    companion object {
        private val CALL = Regex("""uxcamCollectSensitiveRects\((-?\d+), (-?\d+)\)""")

        /** Element rects in the WebView's own pixels; null: the page never answers the call. */
        @Volatile
        var rects: List<Rect>? = emptyList()
        @Volatile
        var calls = 0
        /** Set: the rect call gets this text in place of [rects], as when the page lost the function. */
        @Volatile
        var rawAnswer: String? = null
        @Volatile
        var lateText: String? = null
        @Volatile
        var lateMs = 0L
    }
}
