/*
 * Gives the screenshot code one shared set of components, built together on the first getInstance
 * call and reused after that. occlusionRulesRepository is handed the same decision repository
 * object that is exposed above it, so rules applied through occlusionDecisionRepository are what
 * getFullScreenOcclusion resolves.
 */
package com.uxcam.screenshot.di

import com.uxcam.internals.screenshot.KeyboardInsetsTracker
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import com.uxcam.screenshot.helper.BitmapSource
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepositoryImpl
import com.uxcam.screenshot.repository.ComposeOcclusionRepository
import com.uxcam.screenshot.repository.OcclusionRulesRepository
import com.uxcam.screenshot.state.ScreenshotStateHolder
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistryImpl
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.screenshot.viewocclusion.SensitiveViewScannerImpl

/**
 * Singleton that holds one of each screenshot component: occlusion rules, manual and Compose
 * masks, sensitive views, text detection, keyboard insets and the frame source.
 */
class ScreenshotModule private constructor() {
    val occlusionDecisionRepository: OcclusionDecisionRepository = OcclusionDecisionRepositoryImpl()
    val screenshotStateHolder = ScreenshotStateHolder()
    val sensitiveViewScanner: SensitiveViewScanner = SensitiveViewScannerImpl()
    val sensitiveViewRegistry: SensitiveViewRegistry = SensitiveViewRegistryImpl()
    private val composeOcclusionRepository = ComposeOcclusionRepository()
    /**
     * Wraps the instance created on the line above rather than a new one, so both views of the
     * rules stay in step.
     */
    val occlusionRulesRepository = OcclusionRulesRepository(occlusionDecisionRepository)
    val textOcclusionEngine = AITextOcclusionEngine()
    val keyboardInsetsTracker = KeyboardInsetsTracker()
    val bitmapSource = BitmapSource()

    /**
     * The Compose repository is private, so this getter is the only way to reach it.
     */
    fun getComposeOcclusionRepository(): ComposeOcclusionRepository = composeOcclusionRepository

    companion object {
        @Volatile
        private var instance: ScreenshotModule? = null

        @JvmStatic
        fun getInstance(): ScreenshotModule {
            // The @Volatile read skips the lock once the instance exists. The second check inside
            // synchronized stops two threads that both saw null from each building a module.
            return instance ?: synchronized(this) {
                instance ?: ScreenshotModule().also { instance = it }
            }
        }
    }
}
