/*
 * Posts the current capture attempt to a handler; it throws if the holder is null.
 */
package com.uxcam.screenshot.capture.pipelines

import kotlin.jvm.internal.Ref

/**
 * Runs the current capture attempt when posted to a handler.
 */
internal class PixelCopyAttemptRunnable(
    private val attemptCapture: Ref.ObjectRef<() -> Unit>,
) : Runnable {

    override fun run() = attemptCapture.element!!()
}
