/*
 * Runs one session upload as a WorkManager coroutine job. It reads a session id from the job's
 * input data and passes it to SessionUploader. Finished and failed outcomes are forwarded to the
 * UploadManager singleton, while skipped and cancelled outcomes are only logged.
 */
package com.uxcam.upload.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.uxcam.internals.Log
import com.uxcam.internals.SessionUploader
import com.uxcam.internals.UploadManager

class SessionUploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    @JvmField
    val uploader = SessionUploader(applicationContext)

    override suspend fun doWork(): Result {
        val sessionId = inputData.getString("session_id")
        // A null, empty or whitespace-only id ends the job as a failure before any upload is
        // attempted.
        if (sessionId.isNullOrBlank()) {
            Log.entry("SessionUploadWorker")
            return Result.failure()
        }

        Log.entry("SessionUploadWorker")
        val result = uploader.upload(sessionId)
        val uploadManager = UploadManager.getInstance()

        when (result) {
            is SessionUploader.UploadResult.Finished -> {
                Log.entry("SessionUploadWorker")
                uploadManager.report(
                    sessionId = sessionId,
                    finished = true,
                    success = result.success,
                    failureType = result.failureType,
                    responseMessage = null
                )
            }

            is SessionUploader.UploadResult.Failed -> {
                Log.entry("SessionUploadWorker")
                // Unlike the Finished branch, this reports finished = false and passes on the
                // uploader's message instead of null.
                uploadManager.report(
                    sessionId = sessionId,
                    finished = false,
                    success = result.success,
                    failureType = result.failureType,
                    responseMessage = result.message
                )
            }

            is SessionUploader.UploadResult.Skipped -> {
                Log.entry("SessionUploadWorker")
            }

            is SessionUploader.UploadResult.Cancelled -> {
                Log.entry("SessionUploadWorker")
            }
        }
        // Reached for every upload outcome, so a job with a valid id never returns failure or
        // retry.
        return Result.success()
    }
}
