/*
 * Uploads one session's files in name order and stops at the first non-2xx answer. The outcome
 * maps onto UploadResult: Skipped for a missing or empty folder, Cancelled on coroutine
 * cancellation, Failed on I/O errors, Finished otherwise. The companion's helpers are shared with
 * UploadManager (sessionDir) and ScreenUploadTask (encode, postFile).
 */
package com.uxcam.internals

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Sends a session's recorded files (the files in its own folder under the app's files dir) to the
 * upload server set in [UploadConfig], one POST per file.
 */
class SessionUploader(private val context: Context) {

    sealed class UploadResult {
        data class Finished(val success: Boolean, val failureType: String?) : UploadResult()
        data class Failed(val success: Boolean, val failureType: String?, val message: String?) : UploadResult()
        object Skipped : UploadResult()
        object Cancelled : UploadResult()
    }

    suspend fun upload(sessionId: String): UploadResult {
        // listFiles gives null for a missing folder; sorting by name keeps the send order the same
        // on every retry.
        val files = sessionDir(context, sessionId).listFiles()?.filter { it.isFile }?.sortedBy { it.name }
        if (files.isNullOrEmpty()) return UploadResult.Skipped
        val base = UploadConfig.instance.value.baseUrl.trimEnd('/')
        return try {
            for (file in files) {
                val url = "$base/sessions/${encode(sessionId)}/${encode(file.name)}"
                // Example: with three files, a 404 on the second returns Finished(false,
                // "http_404") and the third is never sent.
                val code = withContext(Dispatchers.IO) { postFile(url, file) }
                if (code !in 200..299) return UploadResult.Finished(success = false, failureType = "http_$code")
            }
            UploadResult.Finished(success = true, failureType = null)
        } catch (e: CancellationException) {
            UploadResult.Cancelled
        } catch (e: IOException) {
            UploadResult.Failed(success = false, failureType = "network", message = e.message)
        }
    }

    internal companion object {
        fun sessionDir(context: Context, sessionId: String): File = File(context.filesDir, sessionId)

        /**
         * URLEncoder writes spaces as "+"; swapping in "%20" suits a path segment, so "my
         * file.mp4" becomes "my%20file.mp4".
         */
        fun encode(name: String): String = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

        /** POSTs the file's bytes to [url] and returns the response code. */
        fun postFile(url: String, file: File): Int {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                // Sends the file size as the body length, so the body is streamed rather than
                // buffered whole in memory.
                connection.setFixedLengthStreamingMode(file.length())
                connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                return connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
    }
}
