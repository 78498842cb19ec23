package com.uxcam.screenaction.di

/**
 * The screen-action module, a singleton like ScreenshotModule; the root Component holds it.
 */
internal class ScreenActionModule private constructor() {

    companion object {
        @Volatile
        private var instance: ScreenActionModule? = null

        fun getInstance(): ScreenActionModule {
            return instance ?: synchronized(this) {
                instance ?: ScreenActionModule().also { instance = it }
            }
        }
    }
}
