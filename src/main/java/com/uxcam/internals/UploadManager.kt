package com.uxcam.internals

import com.uxcam.screenaction.utils.Util
import kotlinx.coroutines.flow.update

/**
 * Keeps the queue of sessions waiting for upload ([UploadConfig.items]): a session whose upload
 * finished with success is deleted and dropped from the queue, any other report keeps it queued
 * for a later [startUpload].
 */
internal class UploadManager private constructor() {

    fun report(
        sessionId: String,
        finished: Boolean,
        success: Boolean,
        failureType: String?,
        responseMessage: String?
    ) {
        if (finished && success) {
            SessionUploader.sessionDir(Util.getCurrentApplicationContext(), sessionId).deleteRecursively()
            UploadConfig.instance.update { it.copy(items = it.items - sessionId) }
        } else {
            Log.forTag(TAG).d("Upload of $sessionId failed ($failureType, $responseMessage), kept for retry")
            UploadConfig.instance.update { if (sessionId in it.items) it else it.copy(items = it.items + sessionId) }
        }
    }

    /** Uploads every queued session and reports each, as SessionUploadWorker does. */
    suspend fun startUpload() {
        val uploader = SessionUploader(Util.getCurrentApplicationContext())
        for (sessionId in UploadConfig.instance.value.items) {
            when (val result = uploader.upload(sessionId)) {
                is SessionUploader.UploadResult.Finished ->
                    report(sessionId, true, result.success, result.failureType, null)
                is SessionUploader.UploadResult.Failed ->
                    report(sessionId, false, result.success, result.failureType, result.message)
                else -> Unit
            }
        }
    }

    companion object {
        private const val TAG = "UploadManager"

        @Volatile
        private var instance: UploadManager? = null

        fun getInstance(): UploadManager {
            return instance ?: synchronized(this) {
                instance ?: UploadManager().also { instance = it }
            }
        }
    }
}
