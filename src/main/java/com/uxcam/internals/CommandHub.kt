/*
 * Queues a one-time SessionUploadWorker job per session id through WorkManager. The id is handed
 * over as input data, and the job is held back by the delay fixed at construction.
 */
package com.uxcam.internals

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.uxcam.screenaction.utils.Util
import com.uxcam.upload.worker.SessionUploadWorker
import java.util.concurrent.TimeUnit

/**
 * Hands the upload service's commands on: session uploads go to [SessionUploadWorker] through
 * WorkManager, started after [initialDelaySeconds].
 */
internal class CommandHub(private val initialDelaySeconds: Int) {

    /**
     * Being a lambda, it looks up the UploadManager singleton each time it is invoked, not when
     * the hub is built.
     */
    val uploaderProvider: () -> UploadManager = { UploadManager.getInstance() }

    fun uploadSession(sessionId: String) {
        val request = OneTimeWorkRequestBuilder<SessionUploadWorker>()
            .setInputData(workDataOf("session_id" to sessionId))
            .setInitialDelay(initialDelaySeconds.toLong(), TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(Util.getCurrentApplicationContext()).enqueue(request)
    }

    companion object {
        const val TAG = "CommandHub"
    }
}
