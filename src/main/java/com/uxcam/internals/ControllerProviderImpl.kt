package com.uxcam.internals

/**
 * Gives the controllers of the library's parts; one [CaptureController] per provider.
 */
internal class ControllerProviderImpl {

    private val captureController by lazy { CaptureController() }

    fun captureController(): CaptureController = captureController
}
