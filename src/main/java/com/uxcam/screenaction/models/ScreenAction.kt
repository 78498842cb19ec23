package com.uxcam.screenaction.models

import android.graphics.Rect

/**
 * An element a user acted on: its id, identifier, bounds on screen and type, with the name and
 * event code the tracker sets after building it.
 */
class ScreenAction(
    val id: Int,
    val identifierString: String,
    val rect: Rect?,
    val time: Float,
    val index: Int,
    val type: String,
    val viewName: String?,
    val children: List<ScreenAction>?
) {
    var name: String = ""
    var event: Int = 0
}
