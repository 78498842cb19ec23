package com.uxcam.internals

import com.uxcam.screenshot.capture.di.FrameCaptureModule

/**
 * Controls the frame capture: stopping it releases the frame capture module and its cached
 * components.
 */
internal class CaptureController {

    fun stop(reason: String) {
        Log.forTag("CaptureController").d("Stopping capture: $reason")
        FrameCaptureModule.resetInstance()
    }
}
