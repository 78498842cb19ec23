/*
 * Captures a real frame and reads pixels to check which of three views come out red: a password
 * field, a plain text field and a blue box. The views sit in a started activity, and each capture
 * uses screen tag "Login" so that screen rules for that id apply. Registry entries, the screen
 * rule, the feature flags and the capture module are shared, so tearDown resets all of them.
 */
package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.uxcam.runWithMainLooper
import com.uxcam.screenshot.capture.FrameCaptureFeatureFlags
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.occlusion.OcclusionType
import com.uxcam.screenshot.occlusion.ScreenId
import com.uxcam.screenshot.occlusion.ScreenRule
import com.uxcam.viewRoots
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SensitiveViewMasksTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The password input variation alone is enough to get masked, with no rule applied.
     */
    private val password = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    private val plain = field(InputType.TYPE_CLASS_TEXT)
    private val box = View(activity).apply { setBackgroundColor(Color.BLUE) }
    private val registry = ScreenshotModule.getInstance().sensitiveViewRegistry
    private val rules = ScreenshotModule.getInstance().occlusionDecisionRepository

    init {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        listOf(password, plain, box).forEach { content.addView(it, LinearLayout.LayoutParams(200, 80)) }
        activity.setContentView(content)
        // Idling runs the layout pass, so getLocationOnScreen and the view sizes are real when
        // masked samples them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The green background keeps the centre of an unmasked field from reading as red.
     */
    private fun field(type: Int) = EditText(activity).apply { inputType = type; setBackgroundColor(Color.GREEN) }

    @After
    fun tearDown() {
        rules.removeFromManual(OcclusionType.OCCLUDE_ALL_TEXT_FIELDS, ScreenId(TAG))
        listOf(password, plain, box).forEach { registry.unregisterManual(it); registry.clearManualAllow(it) }
        FrameCaptureFeatureFlags.resetToDefaults()
        // A fresh capture module is built for the next test, so adapters and flags from this one
        // are not reused.
        FrameCaptureModule.resetInstance()
    }

    /** Captures the screen and tells for each view whether its centre came out masked. */
    private fun masked(vararg views: View): List<Boolean> {
        // The capture runs through runWithMainLooper, and the destructuring keeps only its first
        // value, the bitmap.
        val (bitmap) = runWithMainLooper {
            FrameCaptureModule.getInstance().getAdapter(activity).captureFrame(activity, activity.viewRoots(), screenTagName = TAG)
        }
        return views.map { v ->
            val loc = IntArray(2).also { v.getLocationOnScreen(it) }
            // Only the centre pixel is read, and red counts as masked.
            bitmap!!.getPixel(loc[0] + v.width / 2, loc[1] + v.height / 2) == Color.RED
        }
    }

    @Test
    fun passwordFieldsAndTextFieldsRule() {
        assertEquals(listOf(true, false, false), masked(password, plain, box))
        // The screen id matches the screenTagName that masked passes, so the rule applies to these
        // captures.
        rules.applyFromManual(ScreenRule(ScreenId(TAG), UXCamOccludeAllTextFields()))
        assertEquals(listOf(true, true, false), masked(password, plain, box))
        // the rule is per screen: once removed, the plain field shows again
        rules.removeFromManual(OcclusionType.OCCLUDE_ALL_TEXT_FIELDS, ScreenId(TAG))
        assertEquals(listOf(true, false), masked(password, plain))
    }

    @Test
    fun manualOcclusionAndAllow() {
        // Registering the box masks it, and the manual allow lifts the password field's built-in
        // masking.
        registry.registerManual(box, false)
        registry.setManualAllow(password)
        assertEquals(listOf(false, false, true), masked(password, plain, box))
    }

    private companion object {
        /**
         * Used both as the capture's screen tag and as the ScreenId of the rules.
         */
        const val TAG = "Login"
    }
}
