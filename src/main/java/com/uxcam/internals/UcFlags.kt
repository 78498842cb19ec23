package com.uxcam.internals

/**
 * Process-wide switches read by the upload service.
 */
internal object UcFlags {
    /** When set, UploadService.onDestroy returns at once after cancelling its commands. */
    @Volatile
    var keepAlive: Boolean = false
}
