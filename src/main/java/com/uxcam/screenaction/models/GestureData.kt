package com.uxcam.screenaction.models

/**
 * A user's gesture at a point on the screen (screen coordinates), either a tap or a swipe.
 */
class GestureData(
    val x: Int,
    val y: Int,
    private val swipe: Boolean = false
) {
    fun isSwipe(): Boolean = swipe
}
