/*
 * Wraps one Android View, so equality and hashing follow the wrapped view.
 */
package com.uxcam.screenshot.viewocclusion

import android.view.View

data class ViewRoot(val viewRoot: View)
