/*
 * Keeps entries in a copy-on-write list, so code iterating getComposablesToHide is unaffected by
 * concurrent adds. remove drops the first entry equal by its data-class fields.
 */
package com.uxcam.screenshot.repository

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the Compose elements to hide in captured frames.
 */
class ComposeOcclusionRepository {
    private val composablesToHide = CopyOnWriteArrayList<ComposeOcclusionEntry>()

    fun getComposablesToHide(): List<ComposeOcclusionEntry> = composablesToHide

    fun add(entry: ComposeOcclusionEntry) {
        composablesToHide.add(entry)
    }

    fun remove(entry: ComposeOcclusionEntry) {
        composablesToHide.remove(entry)
    }
}
