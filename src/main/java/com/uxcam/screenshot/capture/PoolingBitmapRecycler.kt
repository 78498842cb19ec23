package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Bitmap recycler that returns bitmaps to pool when possible.
 *
 * Tracks which bitmaps came from the pool and routes them back accordingly.
 */
class PoolingBitmapRecycler(private val resourceManager: ResourcePoolManager, private val telemetry: FrameCaptureTelemetry) : BitmapRecycler {
    /**
     * Concurrent set keyed by bitmap identity, so marking from one thread and recycling from
     * another needs no extra lock.
     */
    private val pooledBitmaps = Collections.newSetFromMap(ConcurrentHashMap<Bitmap, Boolean>())

    override fun isPooledBitmap(bitmap: Bitmap): Boolean = pooledBitmaps.contains(bitmap)

    /**
     * Mark a bitmap as coming from the pool.
     */
    fun markAsPooled(bitmap: Bitmap) {
        pooledBitmaps.add(bitmap)
    }

    override fun recycleBitmap(bitmap: Bitmap) {
        // An already recycled bitmap can never go back to the pool; only drop its pooled mark.
        if (bitmap.isRecycled) {
            pooledBitmaps.remove(bitmap)
            return
        }

        if (isPooledBitmap(bitmap)) {
            // Return to pool instead of recycling
            resourceManager.returnBitmapToPool(bitmap)
            // Unmark after returning, so a second recycle call falls to bitmap.recycle() instead
            // of adding the bitmap to the pool twice.
            pooledBitmaps.remove(bitmap)
            telemetry.recordPoolBitmapReturned()
        } else {
            // Not from pool, recycle normally
            bitmap.recycle()
        }
    }
}
