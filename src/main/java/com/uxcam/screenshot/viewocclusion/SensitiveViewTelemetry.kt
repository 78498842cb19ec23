/*
 * Keeps running totals of occlusion scan time, rect computation, auto replacement and parity
 * checks in process-wide atomic counters. Callers report each event through the record methods.
 * recordScan also calls logStats every 100th scan, and logStats turns the totals into integer
 * averages. reset sets each counter back to zero.
 */
package com.uxcam.screenshot.viewocclusion

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The object is a singleton, so every caller shares these counters. Each update is atomic on its
 * own, but related counters are not changed together as one unit.
 */
object SensitiveViewTelemetry {
    private const val TAG = "UXCam_Telemetry"
    
    // Counters
    private val scanCount = AtomicInteger(0)
    private val totalScanTimeMs = AtomicLong(0)
    private val totalRectComputeTimeMs = AtomicLong(0)
    private val totalAutoViews = AtomicInteger(0)
    private val totalManualViews = AtomicInteger(0)
    private val totalRects = AtomicInteger(0)
    private val totalSuppressedByManualAllow = AtomicInteger(0)
    private val autoReplaceCount = AtomicInteger(0)
    private val totalAutoAdded = AtomicInteger(0)
    private val parityCheckCount = AtomicInteger(0)
    private val parityMismatchCount = AtomicInteger(0)
    
    /**
     * The 100th and 200th calls, for example, read a count divisible by 100 after the increment
     * and so run logStats.
     */
    fun recordScan(durationMs: Long, autoViewCount: Int) {
        scanCount.incrementAndGet()
        totalScanTimeMs.addAndGet(durationMs)
        totalAutoViews.addAndGet(autoViewCount)
        
        // Log stats every 100th scan
        if (scanCount.get() % 100 == 0) {
            logStats()
        }
    }
    
    /**
     * These totals are later divided by the scan count, not by the number of calls made here.
     */
    fun recordRectCompute(durationMs: Long, rectCount: Int, manualViewCount: Int) {
        totalRectComputeTimeMs.addAndGet(durationMs)
        totalRects.addAndGet(rectCount)
        totalManualViews.addAndGet(manualViewCount)
    }
    
    /**
     * Only added and suppressed feed the totals; root and requested do not change any counter.
     */
    fun recordAutoReplace(root: ViewRoot, requested: Int, added: Int, suppressed: Int) {
        autoReplaceCount.incrementAndGet()
        totalAutoAdded.addAndGet(added)
        totalSuppressedByManualAllow.addAndGet(suppressed)
    }
    
    fun recordSnapshot(root: ViewRoot, manualCount: Int, autoCount: Int) {
        // No-op
    }
    
    fun recordAutoLimitReached(currentCount: Int, limit: Int) {
        // No-op
    }
    
    /**
     * Any difference counts as a mismatch, for example 3 old rects against 4 new ones.
     */
    fun recordParityCheck(oldRectCount: Int, newRectCount: Int) {
        parityCheckCount.incrementAndGet()
        if (oldRectCount != newRectCount) {
            parityMismatchCount.incrementAndGet()
            parityMismatchCount.get()
            parityCheckCount.get()
        }
    }
    
    fun logStats() {
        val scans = scanCount.get()
        // Returning early on zero scans keeps the divisions below from dividing by zero.
        if (scans == 0) return
        
        // Integer division truncates, so 250 ms over 100 scans gives 2.
        val avgScanTime = totalScanTimeMs.get() / scans
        val avgAutoViews = totalAutoViews.get() / scans
        val avgRectTime = if (scans > 0) totalRectComputeTimeMs.get() / scans else 0
        val avgRects = if (scans > 0) totalRects.get() / scans else 0
        val avgManualViews = if (scans > 0) totalManualViews.get() / scans else 0
        // maxOf keeps the divisor at least 1 when no auto replacement has been recorded.
        val avgAutoAdded = totalAutoAdded.get() / maxOf(1, autoReplaceCount.get())
        val avgSuppressed = totalSuppressedByManualAllow.get() / maxOf(1, autoReplaceCount.get())
        
        if (parityCheckCount.get() > 0) {
            parityMismatchCount.get()
            parityCheckCount.get()
        }
    }
    
    /**
     * Each counter is set separately, so a record call running at the same time can land between
     * the resets.
     */
    fun reset() {
        scanCount.set(0)
        totalScanTimeMs.set(0)
        totalRectComputeTimeMs.set(0)
        totalAutoViews.set(0)
        totalManualViews.set(0)
        totalRects.set(0)
        totalSuppressedByManualAllow.set(0)
        autoReplaceCount.set(0)
        totalAutoAdded.set(0)
        parityCheckCount.set(0)
        parityMismatchCount.set(0)
    }
}
