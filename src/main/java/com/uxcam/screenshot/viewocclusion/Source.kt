/*
 * Declares the two-value enum Source, with constants MANUAL and AUTO.
 */
package com.uxcam.screenshot.viewocclusion

enum class Source { MANUAL, AUTO }
