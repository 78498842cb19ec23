/*
 * Runs as an Android started service that turns string commands into upload and capture-control
 * work on a coroutine scope built from Dispatchers.IO and a job the service owns. onStartCommand
 * takes the command from the "arg_which_service" extra, or from the intent action when the extra
 * is blank. It handles "stop_foreground" at once and hands every other command, with the startId
 * and bundle, to a coroutine that branches on it. Most branches first promote the service to the
 * foreground on API 26+. CommandLauncher builds the screen-upload intent and picks the matching
 * start call, and every path returns START_NOT_STICKY, so the system does not recreate the service
 * after killing it.
 */
package com.uxcam.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.uxcam.internals.CaptureController
import com.uxcam.internals.CommandHub
import com.uxcam.internals.Component
import com.uxcam.internals.Log
import com.uxcam.internals.ScreenFileStore
import com.uxcam.internals.ScreenUploadTask
import com.uxcam.internals.UcFlags
import com.uxcam.internals.UploadConfig
import com.uxcam.internals.UploadManager
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class UploadService : Service(), CoroutineScope {

    /**
     * Parent of each coroutine started with this scope's launch, so cancelling it stops pending
     * command handlers; work started in GlobalScope is outside it.
     */
    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    private val commandHub = CommandHub(0)

      override fun onDestroy() {
        // The job is cancelled before the keepAlive check, so in-flight command coroutines are
        // cancelled whichever way that check goes.
        job.cancel()
        if (UcFlags.keepAlive) return

        launch {
            delay(700)
        }
    }

    /**
     * On API 26+ the channel must exist before a notification can be posted to it; below that the
     * empty channel id is ignored by NotificationCompat.
     */
    fun showForegroundNotification() {
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            "uc_data_upload_101" // The id of the channel.
        } else {
            ""
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps the channel's notifications out of the shade while still
            // satisfying the foreground requirement.
            val channel = NotificationChannel(channelId, "UC Data Upload 101", NotificationManager.IMPORTANCE_NONE).apply {
                // Configure the notification channel.
                lightColor = Color.BLUE
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            val notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // Re-creating a channel with an existing id does not reset it, so calling this on
            // every command is harmless.
            notificationManager.createNotificationChannel(channel)
        }

        val applicationName: String = Util.getApplicationName(this)

        val notification = NotificationCompat.Builder(baseContext, channelId)
            .setOngoing(true).setContentTitle(applicationName)
            .setTicker(applicationName).setSubText(applicationName)
            .setContentText("Uploading data")
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .build()

        // Must follow a startForegroundService start promptly, or the system stops the app; id 101
        // is reused, so repeated calls update one notification.
        startForeground(101, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Prefer the command extra from the intent itself; fall back to the action string.
        val whichService = intent?.getStringExtra("arg_which_service")
            ?.takeIf { it.isNotBlank() }
            ?: intent?.action
        // Example: extra "" with action "upload_batch" resolves to "upload_batch"; a null intent
        // or a blank extra and action returns without doing work.
        whichService?.takeIf { it.isNotBlank() } ?: return START_NOT_STICKY

        // The resolved command is put into the intent's extras, or a fresh bundle when it carried
        // none, so the coroutine below can read it back from "arg_which_service" in every case.
        val bundle = (intent?.extras ?: Bundle()).apply {
            putString("arg_which_service", whichService)
        }

        // Compared ignoring case, unlike the exact-case when below, so "STOP_FOREGROUND" is also
        // handled here without a coroutine.
        if(whichService.equals("stop_foreground",ignoreCase = true)) {
            if (CommandLauncher.isAtLeastO()) {
                stopForeground(true)
            }
            return START_NOT_STICKY
        }

        // The Message is used only as a holder for startId and the bundle; it is never sent to a
        // Handler.
        val msg = Message().apply {
            arg1 = startId
            data = bundle
        }
        launch {
            val command = msg.data.getString("arg_which_service")
            Log.forTag(TAG).d("Handling command $command")
            // The when has no else branch, so an unrecognised command does nothing.
            when (command) {
                "upload_batch" -> {
                    // Promotion comes before the upload starts, since a service started with
                    // startForegroundService must call startForeground.
                    if (CommandLauncher.isAtLeastO()) {
                        showForegroundNotification()
                    }
                    UploadManager.getInstance().startUpload()
                }
                "send_offline_data" -> {
                    if (CommandLauncher.isAtLeastO()) {
                        showForegroundNotification()
                    }
                    commandHub.uploaderProvider.invoke().startUpload()
                }
                "stop_foreground" -> {
                    Log.forTag(TAG).d("Stopping foreground")
                    if (CommandLauncher.isAtLeastO()) {
                        stopForeground(true)
                    }
                }
                "screen_upload" -> {
                    if (CommandLauncher.isAtLeastO()) {
                        showForegroundNotification()
                    }
                    val context: Context = Util.getCurrentApplicationContext()
                    try {
                        try {
                            // A null file means no screen is stored, and the upload is skipped
                            // without logging; read or upload errors are logged by the inner
                            // catch.
                            val file = ScreenFileStore.latestScreenFile()
                            if (file != null) {
                                ScreenUploadTask().upload(context, file)
                            }
                        } catch (e: Exception) {
                            Log.forTag("gv").d("Could not read screen file")
                        }
                    } catch (e: Exception) {
                        Log.forTag(CommandHub.TAG).d("Screen upload failed")
                    }
                }
                "value_stop_uxcam" -> {
                    if (CommandLauncher.isAtLeastO()) {
                        showForegroundNotification()
                    }
                    // Builds the Component from the screenshot and screen-action modules only when
                    // none exists yet.
                    if (Component.instance == null) {
                        Component.instance = Component(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                    }
                    val component = Component.instance!!
                    val captureController: CaptureController =
                        component.controllerProvider().captureController()
                    // Launched in GlobalScope, so stopping capture is not cancelled when this
                    // service's job is cancelled in onDestroy.
                    GlobalScope.launch {
                        captureController.stop("")
                    }
                }
                "session_upload" -> {
                    if (CommandLauncher.isAtLeastO()) {
                        showForegroundNotification()
                    }
                    // Read from the same bundle, so a caller must put "session_id" in the intent
                    // extras; a null or blank id only logs.
                    val sessionId = msg.data.getString("session_id")
                    if (sessionId != null && sessionId.isNotBlank()) {
                        Log.forTag(TAG).d("Uploading session $sessionId")
                        // A child of the service scope, so onDestroy cancels an upload still in
                        // progress.
                        this@UploadService.launch {
                            commandHub.uploadSession(sessionId)
                        }
                    } else {
                        Log.forTag(TAG).d("No session id to upload")
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; the service is used only through start commands.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent) {
        // Stops the service when the user removes the app's task from recents.
        stopSelf()
    }

    companion object {
        const val TAG = "UploadService"

        /**
         * Read once, when the companion object is first initialised.
         */
        val settings = UploadConfig.instance.value

        init {
            ArrayList(UploadConfig.instance.value.items).toMutableList()
        }
    }

    object CommandLauncher {
        fun isAtLeastO(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        @JvmStatic
        fun startScreenUpload(context: Context) {
            val intent = Intent(context, UploadService::class.java).apply {
                putExtra("arg_which_service", "screen_upload")
                action = "screen_upload"
            }

            // On API 26+ background apps cannot start plain services, so the foreground start is
            // used and the "screen_upload" branch then calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isAtLeastO()) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
