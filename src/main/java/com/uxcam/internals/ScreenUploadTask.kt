package com.uxcam.internals

import android.content.Context
import java.io.File

/**
 * Sends one screen file to the upload server set in [UploadConfig] and deletes it once the server
 * took it. Network errors are thrown to the caller.
 */
internal class ScreenUploadTask {

    fun upload(context: Context, file: File) {
        val base = UploadConfig.instance.value.baseUrl.trimEnd('/')
        val code = SessionUploader.postFile("$base/screens/${SessionUploader.encode(file.name)}", file)
        Log.forTag("ScreenUploadTask").d("Screen ${file.name} sent, server answered $code")
        if (code in 200..299) file.delete()
    }
}
