package com.uxcam.screenshot.capture

/**
 * Measures one capture from its creation; stop() returns the elapsed milliseconds.
 */
interface CaptureTimer {
    fun stop(): Long
}
