/*
 * Checks which masks a captured frame gets: full-screen overlay and blur rules for a screen name,
 * manual rects and Compose entries filled in red, the keyboard overlay, black for secure windows,
 * and AI text boxes. Rules, rects, Compose entries and the keyboard tracker live in the
 * ScreenshotModule singleton and outlast a test, so tearDown clears each of them along with the
 * flags and the frame capture module. capture passes the tag as the screen name that rules are
 * matched against. It returns an immutable ARGB_8888 copy of the frame.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.InsetsSource
import android.view.InsetsState
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.uxcam.runWithMainLooper
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.occlusion.ScreenId
import com.uxcam.screenshot.occlusion.ScreenRule
import com.uxcam.screenshot.repository.ComposeOcclusionEntry
import com.uxcam.viewRoots
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The masks a captured frame gets, each captured through the frame capture adapter. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcclusionMasksTest {
    private val module = ScreenshotModule.getInstance()

    @After
    fun tearDown() {
        FrameCaptureFeatureFlags.resetToDefaults()
        FrameCaptureModule.resetInstance()
        module.occlusionDecisionRepository.clearApi()
        module.screenshotStateHolder.rectsToHide = null
        // Removes every Compose entry still registered.
        module.getComposeOcclusionRepository().getComposablesToHide().forEach { module.getComposeOcclusionRepository().remove(it) }
    }

    private lateinit var child: View

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A white screen whose content holds [child] (if any) with [params]. */
    private fun screen(child: ((Activity) -> View)? = null, params: FrameLayout.LayoutParams? = null): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.WHITE) }
        // Keeps the child in the field so a test can read its bounds after the call.
        child?.let { this.child = it(activity); root.addView(this.child, params) }
        activity.setContentView(root)
        idle()
        return activity
    }

    /**
     * Width and height of 0 leave the frame size to the adapter; the tests then read its pixels at
     * window coordinates.
     */
    private fun capture(activity: Activity, tag: String? = null, width: Int = 0, height: Int = 0): Bitmap = runWithMainLooper {
        FrameCaptureModule.getInstance().getAdapter(activity).captureFrame(activity, activity.viewRoots(), width, height, tag)
    }.first!!.copy(Bitmap.Config.ARGB_8888, false)

    /**
     * Lists the pixels of r row by row, top to bottom; r defaults to the whole bitmap.
     */
    private fun Bitmap.pixels(r: Rect = Rect(0, 0, width, height)) =
        (r.top until r.bottom).flatMap { y -> (r.left until r.right).map { x -> getPixel(x, y) } }

    private fun View.bounds() = IntArray(2).also { getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + width, it[1] + height) }

    @Test
    fun fullScreenOverlayCoversTheScreenAndBlurSoftensEdges() {
        // A black 160x200 view at the content's top-left, on white.
        val activity = screen({ View(it).apply { setBackgroundColor(Color.BLACK) } }, FrameLayout.LayoutParams(160, 200))
        val rules = module.occlusionDecisionRepository
        rules.applyFromApi(ScreenRule(ScreenId("Checkout"), UXCamOverlay(Color.GREEN)))
        // The overlay rule matches only the tag "Checkout" and paints the whole frame green.
        assertTrue(capture(activity, "Checkout").pixels().all { it == Color.GREEN })
        val edge = child.bounds()
        val y = edge.centerY()
        val sharp = capture(activity, "Home")
        assertEquals(Color.BLACK, sharp.getPixel(edge.right - 1, y))
        // Without a rule for "Home" the edge is sharp: black on the view's last column, white just
        // past it.
        assertEquals(Color.WHITE, sharp.getPixel(edge.right, y))
        rules.applyFromApi(ScreenRule(ScreenId("Home"), UXCamBlur(4f)))
        val soft = capture(activity, "Home")
        // A 4px blur mixes the two pixels on either side of the edge into a grey, while 20px
        // inside stays black.
        listOf(soft.getPixel(edge.right - 1, y), soft.getPixel(edge.right, y)).forEach { assertTrue(Color.red(it) in 20..235) }
        assertEquals(Color.BLACK, soft.getPixel(edge.right - 20, y))
    }

    @Test
    fun manualRectsAndComposeEntriesAreFilledWithTheOcclusionColour() {
        val activity = screen()
        val content = activity.findViewById<View>(android.R.id.content)
        // The null entry is skipped, and the rect is filled where it stands.
        module.screenshotStateHolder.rectsToHide = listOf(Rect(10, 100, 60, 150), null)
        // The entry's 20..70 box is offset by 100 and 200, so it is filled at (120, 220, 170, 270)
        // in the frame.
        module.getComposeOcclusionRepository().add(ComposeOcclusionEntry(WeakReference(content), 20f, 20f, 70f, 70f, 100f, 200f))
        val frame = capture(activity)
        assertTrue(frame.pixels(Rect(10, 100, 60, 150)).all { it == Color.RED })
        assertTrue(frame.pixels(Rect(120, 220, 170, 270)).all { it == Color.RED })
        // Pixels just outside each mask stay white.
        listOf(frame.getPixel(65, 125), frame.getPixel(175, 245), frame.getPixel(115, 215)).forEach { assertEquals(Color.WHITE, it) }
        // A frame taken at half size gets the masks at half their places.
        val half = capture(activity, width = frame.width / 2, height = frame.height / 2)
        // Both masks halve: (10, 100, 60, 150) becomes (5, 50, 30, 75), and (120, 220, 170, 270)
        // becomes (60, 110, 85, 135).
        assertTrue((half.pixels(Rect(5, 50, 30, 75)) + half.pixels(Rect(60, 110, 85, 135))).all { it == Color.RED })
        // Two pixels right of the first halved mask.
        assertEquals(Color.WHITE, half.getPixel(32, 62))
    }

    @Test
    fun keyboardIsCoveredAndSecureWindowIsBlack() {
        val activity = screen()
        val decor = activity.window.decorView
        // The bottom 200px of the window.
        val keyboard = Rect(0, decor.height - 200, decor.width, decor.height)
        // Before any IME state, the area is the plain white background.
        assertTrue(capture(activity).pixels(keyboard).all { it == Color.WHITE })

        // The IME reports its frame as the window manager does; the root window insets then hold it.
        val controller = decor.viewRootImpl.insetsController
        controller.onStateChanged(InsetsState(controller.state, true).apply {
            getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(keyboard).setVisible(true)
        })
        idle()
        val shown = capture(activity).pixels(keyboard)
        // Most of the area is one light grey, with some dark pixels drawn on it.
        assertTrue(shown.count { it == 0xFFCCCCCC.toInt() } > shown.size * 9 / 10)
        assertTrue(shown.any { Color.red(it) < 100 })
        // The legacy fallback reads the keyboard's height from the same tracker.
        val tracker = module.keyboardInsetsTracker
        assertEquals(listOf(keyboard), tracker.overlayRects())
        // The same rect gives the fallback a keyboard height of 200, its height in pixels.
        assertEquals(200, runBlocking { OcclusionProcessorApplyKeyboardOverlayLegacyFallbackKeyboardHeightClosure(tracker)(this) })

        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        idle()
        // FLAG_SECURE blacks out every pixel of the frame.
        assertTrue(capture(activity).pixels().all { it == Color.BLACK })
        // A full-screen blur must not let the secure content through either.
        module.occlusionDecisionRepository.applyFromApi(ScreenRule(ScreenId("Vault"), UXCamBlur(2f)))
        assertTrue(capture(activity, "Vault").pixels().all { it == Color.BLACK })
    }

    @Test
    fun aiTextBoxesCoverTextOnlyWithTheFlagOn() {
        // -2 is WRAP_CONTENT, so the text is only as large as its glyphs and is centred.
        val activity = screen({ TextView(it).apply { text = "Hello world"; textSize = 24f; setTextColor(Color.BLACK) } },
            FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        module.occlusionDecisionRepository.applyFromApi(ScreenRule(ScreenId("Reader"), UXCamAITextOcclusion("en")))
        val text = child.bounds()
        val off = capture(activity, "Reader")
        // With the flag off, the AI text rule changes nothing.
        assertTrue(off.sameAs(capture(activity, "Home")))
        assertTrue(off.pixels(text).any { Color.red(it) < 100 })

        FrameCaptureFeatureFlags.setEnabled(FrameCaptureFeatureFlags.AI_TEXT_OCCLUSION, true)
        // The flag is read when the module is built, so the module is rebuilt.
        FrameCaptureModule.resetInstance()
        val on = capture(activity, "Reader")
        // With the flag on, the text's dark glyphs are gone under red boxes, while the white
        // margin left of the text stays.
        assertFalse(on.pixels(text).any { Color.red(it) < 100 })
        assertTrue(on.pixels(text).any { it == Color.RED })
        assertEquals(Color.WHITE, on.getPixel(2, text.centerY()))
    }
}
