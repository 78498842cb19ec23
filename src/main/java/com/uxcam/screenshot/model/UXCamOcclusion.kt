package com.uxcam.screenshot.model

/**
 * Base of the occlusion kinds that rules carry. Open to further kinds, so not sealed.
 */
abstract class UXCamOcclusion
