/*
 * Builds a sign-in activity under Robolectric with native graphics, so real pixels are drawn. It
 * captures the activity's window through FrameCaptureModule's adapter and saves the frame as a
 * PNG. The capture runs inside runWithMainLooper, which keeps the main looper turning on the test
 * thread while the capture runs on another thread and hands back its result.
 */
package com.uxcam.example

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.uxcam.runWithMainLooper
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.viewRoots
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The library as a host app uses it: a sign-in screen is captured once through the frame capture
 * adapter, masked by the library's own rules, and written to target/example-capture.png.
 *
 * Run: mvn test -Dtest=CaptureExample [-Dexample.user=... -Dexample.password=... -Dexample.screen=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureExample {

    class SignInActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(EditText(this@SignInActivity).apply { setText(System.getProperty("example.user", "ada@example.com")) })
                addView(EditText(this@SignInActivity).apply {
                    // Password detection matches this input type. The first field, a plain
                    // EditText, is caught only when all text fields are occluded.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    setText(System.getProperty("example.password", "secret"))
                })
                addView(Button(this@SignInActivity).apply { text = "Sign in" })
            })
        }
    }

    @Test
    fun captureSignInScreen() {
        // setup() drives the activity through create, start, resume and visible, so views are laid
        // out before viewRoots reads the decor's size.
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // The result is destructured into the bitmap and the capture method. The screen tag, read
        // from example.screen, is what the occlusion rules are looked up by.
        val (frame, method) = runWithMainLooper {
            FrameCaptureModule.getInstance().getAdapter(activity)
                .captureFrame(activity, activity.viewRoots(), screenTagName = System.getProperty("example.screen", "SignIn"))
        }
        val file = File("target/example-capture.png")
        // frame is asserted non-null, so a failed capture ends the test here with a
        // NullPointerException. The path is resolved against the working directory.
        file.outputStream().use { frame!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captured with $method: ${frame!!.width}x${frame.height}, written to $file")
    }
}
