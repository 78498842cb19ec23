package com.uxcam.internals

/**
 * The library's logging, written to android.util.Log under the caller's tag.
 */
internal object Log {

    fun forTag(tag: String): Logger = Logger(tag)

    /** Marks that the code under [tag] was entered. */
    fun entry(tag: String) {
        android.util.Log.d(tag, "entry")
    }

    class Logger(private val tag: String) {
        fun d(message: String) {
            android.util.Log.d(tag, message)
        }
    }
}
