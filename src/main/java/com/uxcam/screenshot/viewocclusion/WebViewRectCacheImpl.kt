package com.uxcam.screenshot.viewocclusion

import android.os.SystemClock
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches WebView rect snapshots by WebView ID. Entries expire after [ttlMs], and when
 * [maxEntries] is reached the oldest entry is evicted to make room for a new WebView.
 */
internal class WebViewRectCacheImpl (
    private val ttlMs: Long = 1000L, // Time to live for cached entries
    private val maxEntries: Int = 5   // Maximum number of cached WebViews
) : WebViewRectCache {

    /**
     * The timestamp is taken when the entry is built, on the uptime clock, which does not advance
     * during deep sleep.
     */
    data class CachedEntry(
        val snapshot: WebViewRectSnapshot,
        val timestamp: Long = SystemClock.uptimeMillis()
    )

    // WebView ID -> Cached Entry
    private val cache = ConcurrentHashMap<Int, CachedEntry>()

    override fun put(webViewId: Int, snapshot: WebViewRectSnapshot) {
        // Evict the oldest entry when the cache is full
        if (cache.size >= maxEntries && !cache.containsKey(webViewId)) {
            // Eviction scans every entry for the oldest timestamp. It only runs when a new ID
            // would push the cache past maxEntries, so re-putting a known ID never evicts.
            val oldest = cache.minByOrNull { it.value.timestamp }
            if (oldest != null) {
                cache.remove(oldest.key)
            }
        }
        /**
         * A new entry is always built, so re-putting an ID also resets its age to zero.
         */
        cache[webViewId] = CachedEntry(snapshot)
    }

    override fun get(webViewId: Int): WebViewRectSnapshot? {
        val entry = cache[webViewId] ?: return null

        // Check if entry has expired
        if (SystemClock.uptimeMillis() - entry.timestamp > ttlMs) {
            cache.remove(webViewId, entry)
            return null
        }

        return entry.snapshot
    }

    override fun invalidate(webViewId: Int) {
        cache.remove(webViewId)
    }

    override fun invalidateAll() {
        cache.clear()
    }

    fun cleanup() {
        val currentTime = SystemClock.uptimeMillis()

        // Remove expired entries
        val expired = cache.filter { currentTime - it.value.timestamp > ttlMs }
            .keys
        expired.forEach { cache.remove(it) }
    }

    fun size(): Int = cache.size

    fun contains(webViewId: Int): Boolean {
        val entry = cache[webViewId]
        // Uses the same rule as get: an age of exactly ttlMs still counts as valid. Unlike get, it
        // leaves expired entries in place.
        return entry != null && SystemClock.uptimeMillis() - entry.timestamp <= ttlMs
    }

    data class CacheStats(
        val totalEntries: Int,
        val validEntries: Int,
        val expiredEntries: Int,
        val oldestAge: Long,
        val newestAge: Long,
        val averageRectCount: Int
    )

    fun getStats(): CacheStats {
        val currentTime = SystemClock.uptimeMillis()

        val entries = cache.values.toList()
        /**
         * Both counts use one currentTime, so valid plus expired always equals totalEntries.
         */
        val validCount = entries.count { currentTime - it.timestamp <= ttlMs }
        val expiredCount = entries.count { currentTime - it.timestamp > ttlMs }

        val ages = entries.map { currentTime - it.timestamp }
        val oldestAge = ages.maxOrNull() ?: 0L
        val newestAge = ages.minOrNull() ?: 0L

        /**
         * average() of an empty list is NaN, and NaN.toInt() is 0, so an empty cache reports 0
         * rects.
         */
        val avgRectCount = entries.map { it.snapshot.rects.size }.average().toInt()

        return CacheStats(
            totalEntries = entries.size,
            validEntries = validCount,
            expiredEntries = expiredCount,
            oldestAge = oldestAge,
            newestAge = newestAge,
            averageRectCount = avgRectCount
        )
    }

    companion object {
        private const val TAG = "UXCam-WebViewCache"
    }
}
