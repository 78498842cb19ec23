package com.uxcam.screenshot.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android-specific ResourcePoolManager implementation with BitmapPool
 */
class ResourcePoolManager(
    maxBytes: Long,
    private val telemetry: FrameCaptureTelemetry,
    private val context: Context? = null
) {
    /**
     * Pool capped at maxBytes total; it is also the registered memory callback receiver.
     */
    private val bitmapPool = BitmapPool(maxBytes, telemetry, memoryPressureThreshold = 3)
    private val mutex = Mutex()

    /**
     * Without a context no memory callbacks are registered, so the pool is trimmed only through
     * release().
     */
    init {
        // Register for memory callbacks if context is available
        context?.applicationContext?.registerComponentCallbacks(bitmapPool)
    }
    
    private fun acquireTemporaryBuffers(requirements: ResourceRequirements): List<Any> {
        // No temporary buffers are pre-allocated here
        return emptyList()
    }
    
    suspend fun acquireResources(requirements: ResourceRequirements): CaptureResources = mutex.withLock {
        val bitmap = bitmapPool.acquire(
            width = requirements.width,
            height = requirements.height,
            config = requirements.config
        )
        
        // The canvas draws into the pooled bitmap, so it must not be used after that bitmap goes
        // back to the pool.
        val canvas = Canvas(bitmap)
        
        val temporaryBuffers = if (requirements.needsTemporaryBuffers) {
            acquireTemporaryBuffers(requirements)
        } else {
            emptyList()
        }
        
        CaptureResources(
            bitmap = bitmap,
            canvas = canvas,
            temporaryBuffers = temporaryBuffers
        )
    }
    
    /**
     * Get pool statistics for monitoring
     */
    fun getPoolStats(): PoolStats {
        return bitmapPool.getStats()
    }

    /**
     * Release all resources and unregister callbacks
     */
    fun release() {
        // Unregister before clearing so no memory callback reaches a pool being emptied.
        context?.applicationContext?.unregisterComponentCallbacks(bitmapPool)
        bitmapPool.clearPool()
    }
    
    /**
     * Pool access for acquire and release is serialized by one mutex; the bitmap must not be used
     * after this call.
     */
    suspend fun releaseResources(resources: CaptureResources) = mutex.withLock {
        // Return bitmap to pool instead of letting it be GC'd
        bitmapPool.release(resources.bitmap)
        
        releaseTemporaryBuffers(resources.temporaryBuffers)
    }

    /**
     * Release resources except the main bitmap
     */
    suspend fun releaseResourcesExceptBitmap(resources: CaptureResources) = mutex.withLock {
        // The bitmap is not released here
        releaseTemporaryBuffers(resources.temporaryBuffers)
    }

    /**
     * Return a bitmap to the pool for reuse
     */
    fun returnBitmapToPool(bitmap: Bitmap) {
        // Not guarded by the mutex, unlike acquireResources and releaseResources.
        bitmapPool.release(bitmap)
    }

    private fun releaseTemporaryBuffers(buffers: List<Any>) {
        // Nothing to release; no temporary buffers are allocated here
    }

    companion object {
        private const val MAX_POOL_FRAMES = 3
        private const val MIN_POOL_FRAMES = 2
    }
}
