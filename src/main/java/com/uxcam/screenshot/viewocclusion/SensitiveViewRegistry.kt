package com.uxcam.screenshot.viewocclusion

import android.view.View

/**
 * Keeps the views to occlude per view root: views listed by hand (and views allowed by hand) and
 * the views the scanner found automatically.
 */
interface SensitiveViewRegistry {
    fun registerManual(view: View, blockGestures: Boolean)
    fun unregisterManual(view: View)
    fun setManualAllow(view: View)
    fun clearManualAllow(view: View)
    fun replaceAuto(root: ViewRoot, allAuto: Collection<View>)
    fun allOccludedViews(root: ViewRoot): Set<RegistryEntry>
    fun allOccludedViewsAsync(root: ViewRoot, callback: (Set<RegistryEntry>) -> Unit)
    fun bindManualDescriptors(root: View)
}
