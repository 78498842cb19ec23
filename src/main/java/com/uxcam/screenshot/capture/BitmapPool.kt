package com.uxcam.screenshot.capture

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color

/**
 * Holds released bitmaps, up to maxBytes in total, for reuse by later captures of the same size
 * and config. Under memory pressure it halves itself; after memoryPressureThreshold such signals,
 * or when the app goes to the background, it empties itself.
 */
class BitmapPool(
    private val maxBytes: Long,
    private val telemetry: FrameCaptureTelemetry,
    private val memoryPressureThreshold: Int
) : ComponentCallbacks2 {

    // Oldest first, so eviction drops the bitmap released longest ago.
    private val pool = ArrayDeque<Bitmap>()
    private var currentBytes = 0L
    private var hits = 0
    private var misses = 0
    private var pressureEvents = 0

    /**
     * Returns a pooled bitmap of this size and config, cleared, or a new one.
     */
    @Synchronized
    fun acquire(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        val match = pool.firstOrNull { !it.isRecycled && it.width == width && it.height == height && it.config == config }
        val bitmap = if (match != null) {
            pool.remove(match)
            currentBytes -= match.allocationByteCount
            hits++
            match.eraseColor(Color.TRANSPARENT)
            match
        } else {
            misses++
            Bitmap.createBitmap(width, height, config)
        }
        telemetry.recordResourcePoolStats(hits, misses, pool.size)
        return bitmap
    }

    /**
     * Takes a bitmap back; one that can't be pooled is recycled.
     */
    @Synchronized
    fun release(bitmap: Bitmap) {
        if (bitmap.isRecycled || pool.any { it === bitmap }) return
        val size = bitmap.allocationByteCount.toLong()
        if (!bitmap.isMutable || size > maxBytes) {
            bitmap.recycle()
            return
        }
        trimTo(maxBytes - size)
        pool.addLast(bitmap)
        currentBytes += size
    }

    @Synchronized
    fun getStats(): PoolStats {
        val total = hits + misses
        return PoolStats(
            poolSize = pool.size,
            totalBytes = currentBytes,
            maxBytes = maxBytes,
            hits = hits,
            misses = misses,
            hitRate = if (total > 0) hits.toFloat() / total else 0f,
        )
    }

    @Synchronized
    fun clearPool() {
        trimTo(0L)
        pressureEvents = 0
    }

    private fun trimTo(targetBytes: Long) {
        while (currentBytes > targetBytes && pool.isNotEmpty()) {
            val evicted = pool.removeFirst()
            currentBytes -= evicted.allocationByteCount
            evicted.recycle()
        }
    }

    @Synchronized
    private fun onMemoryPressure() {
        pressureEvents++
        if (pressureEvents >= memoryPressureThreshold) {
            clearPool()
        } else {
            trimTo(currentBytes / 2)
        }
    }

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        when {
            level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> clearPool()
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW &&
                level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> onMemoryPressure()
        }
    }

    override fun onLowMemory() {
        clearPool()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}
}
