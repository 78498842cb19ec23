package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

/**
 * The library's root component: holds its modules and the controller provider. [instance] is set
 * by whoever builds it first.
 */
internal class Component(
    val screenshotModule: ScreenshotModule,
    val screenActionModule: ScreenActionModule
) {

    private val controllerProvider = ControllerProviderImpl()

    fun controllerProvider(): ControllerProviderImpl = controllerProvider

    companion object {
        @Volatile
        var instance: Component? = null
    }
}
