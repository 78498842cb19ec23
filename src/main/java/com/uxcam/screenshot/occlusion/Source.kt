package com.uxcam.screenshot.occlusion

/**
 * Where an occlusion rule came from; resolution tries them in this order.
 */
enum class Source { API, MANUAL, CONFIG }
