package com.uxcam.screenaction.tracker

/**
 * Shared state of the gesture trackers; a swipe sets counter to 2.
 */
internal object ScreenActionTracker {
    @JvmStatic
    var counter: Int = 0
}
