package com.uxcam.screenshot.capture

/**
 * Pool statistics for monitoring
 */
data class PoolStats(
    val poolSize: Int,
    val totalBytes: Long,
    val maxBytes: Long,
    val hits: Int,
    val misses: Int,
    val hitRate: Float,
)
