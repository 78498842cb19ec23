/*
 * Builds an OcclusionProcessor by taking its registries, repositories, state holder and text
 * engine from the one ScreenshotModule instance. The caller supplies only the telemetry and,
 * optionally, a config, which otherwise defaults to a fresh OcclusionConfig.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenshot.di.ScreenshotModule

class OcclusionProcessorFactory {
    companion object {
        fun create(
            telemetry: FrameCaptureTelemetry,
            config: OcclusionConfig = OcclusionConfig(),
        ): OcclusionProcessor {
            val module = ScreenshotModule.getInstance()
            return OcclusionProcessor(
                sensitiveViewRegistry = module.sensitiveViewRegistry,
                composeOcclusionRepository = module.getComposeOcclusionRepository(),
                screenshotStateHolder = module.screenshotStateHolder,
                occlusionRulesRepository = module.occlusionRulesRepository,
                aiTextOcclusionEngine = module.textOcclusionEngine,
                telemetry = telemetry,
                config = config,
            )
        }
    }
}
