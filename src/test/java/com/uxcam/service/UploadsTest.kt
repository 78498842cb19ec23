/*
 * Robolectric tests for UploadService commands, SessionUploadWorker runs and the process lifecycle
 * observer, with a MockWebServer whose root URL becomes the upload base URL. Each test gets a
 * fresh server and its own WorkManager delegate. tearDown resets the shared singletons
 * UploadConfig, Component and FrameCaptureModule so no state carries into the next test. The
 * command helpers call onStartCommand directly, then join every child coroutine of the service's
 * Job, so assertions see finished uploads. awaitWork polls the works tagged with the worker class
 * until the expected number exist and all have finished.
 */
package com.uxcam.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.uxcam.internals.CommandHub
import com.uxcam.internals.Component
import com.uxcam.internals.SessionRepository
import com.uxcam.internals.UploadConfig
import com.uxcam.runWithMainLooper
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.start.ProcessLifecycleInitializer
import com.uxcam.upload.worker.SessionUploadWorker
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor

/** Uploads: UploadService commands, SessionUploadWorker and the process lifecycle observer. */
@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so each test starts with an unused server and an
     * empty response queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Uploaded files then arrive under this server, which is why the tests can assert request
        // paths such as /sessions/s1/a.bin.
        UploadConfig.instance.value = UploadConfig(baseUrl = server.url("/").toString())
        // WorkManager.initialize reads a resource of the work-runtime AAR, which this build's
        // Robolectric can't see, and holds once per process: each test sets its own instance.
        val config = Configuration.Builder().setExecutor(Executor { it.run() }).build()
        // The direct Executor runs each work on whatever thread hands it over, so no separate
        // worker pool is involved.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    @After
    fun tearDown() {
        // The upload config and singletons are put back to their defaults, because later tests
        // read them through the same static instances.
        server.shutdown()
        UploadConfig.instance.value = UploadConfig()
        Component.instance = null
        FrameCaptureModule.resetInstance()
    }

    /**
     * Each file's content equals its name, and a call with no file names leaves an empty session
     * directory.
     */
    private fun session(id: String, vararg files: String) =
        File(app.filesDir, id).apply { mkdirs(); files.forEach { File(this, it).writeText(it) } }

    /**
     * create() runs onCreate only; commands are delivered later through the command helpers.
     */
    private fun service() = Robolectric.buildService(UploadService::class.java).create().get()

    /** Runs the intent's command and waits for every coroutine the service launched for it. */
    private fun UploadService.command(intent: Intent) {
        onStartCommand(intent, 0, 1)
        // The double bang makes a Job in the service's coroutine context a precondition of every
        // command helper.
        val job = coroutineContext[Job]!!
        // The loop repeats because children can launch further children while earlier ones are
        // being joined; it ends only once no child remains.
        runWithMainLooper { while (job.children.any()) job.children.toList().joinAll() }
    }

    private fun UploadService.command(vararg extras: Pair<String, String>) =
        command(Intent(app, UploadService::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })

    /** Waits until [count] session works exist and all have finished; returns their states. */
    private fun awaitWork(count: Int) = runWithMainLooper {
        val tag = SessionUploadWorker::class.java.name
        var infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get()
        // The count check matters because a work may not be listed yet right after a command, and
        // an empty list would otherwise pass as all finished.
        while (infos.size < count || infos.any { !it.state.isFinished }) {
            delay(20)
            infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get()
        }
        // Sorting follows WorkInfo.State declaration order, so SUCCEEDED comes before FAILED, e.g.
        // [SUCCEEDED, FAILED] for one sent and one blank-id work.
        infos.map { it.state }.sorted()
    }

    @Test
    fun sessionUploadCommandRunsTheWorkerAndDeletesTheSession() {
        // Two responses are queued, one for each file of session s1.
        repeat(2) { server.enqueue(MockResponse()) }
        session("s1", "a.bin", "b.bin")
        val service = service()
        service.command("arg_which_service" to "session_upload")
        // The command given as the action, beside other extras, is dispatched too.
        service.command(Intent("session_upload").putExtra("session_id", "s1"))

        // One work only: the command without a session id enqueued none.
        assertEquals(listOf(State.SUCCEEDED), awaitWork(1))
        // A set is compared because the test does not fix the order in which the two files are
        // sent.
        assertEquals(setOf("/sessions/s1/a.bin", "/sessions/s1/b.bin"), List(2) { server.takeRequest().path }.toSet())
        // Only two requests means the first command, which had no session id, sent nothing.
        assertEquals(2, server.requestCount)
        assertFalse(File(app.filesDir, "s1").exists())
    }

    @Test
    fun screenBatchAndStopCommands() {
        // The notification title asserted below is expected to come from this label.
        app.applicationInfo.nonLocalizedLabel = "Demo App"
        repeat(3) { server.enqueue(MockResponse()) }
        val screens = File(app.filesDir, "screens").apply { mkdirs() }
        // The two timestamps, 1000 and 2000 ms, make new.jpg the newer file; the test expects only
        // that one to be sent and old.jpg kept.
        File(screens, "old.jpg").apply { writeText("o"); setLastModified(1_000) }
        File(screens, "new.jpg").apply { writeText("n"); setLastModified(2_000) }
        val service = service()

        UploadService.CommandLauncher.startScreenUpload(app)
        // Robolectric records the started intent without running it, so the test takes that intent
        // and delivers it by hand.
        service.command(shadowOf(app).nextStartedService)
        assertEquals("/screens/new.jpg", server.takeRequest().path)
        assertFalse(File(screens, "new.jpg").exists())
        assertTrue(File(screens, "old.jpg").exists())

        val shadow = shadowOf(service)
        // The foreground notification id 101 also appears as the suffix of the channel id checked
        // next.
        assertEquals(101, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertEquals("uc_data_upload_101", notification.channelId)
        assertEquals("Demo App", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(manager.getNotificationChannel("uc_data_upload_101") != null)

        for ((command, id) in listOf("upload_batch" to "q1", "send_offline_data" to "q2")) {
            session(id, "data")
            // Putting the session id into the config's items is the queue that each batch command
            // is expected to send and then empty.
            UploadConfig.instance.value = UploadConfig.instance.value.copy(items = listOf(id))
            service.command("arg_which_service" to command)
            assertEquals("/sessions/$id/data", server.takeRequest().path)
            assertFalse(File(app.filesDir, id).exists())
            assertEquals(emptyList<String>(), UploadConfig.instance.value.items)
        }

        service.command("arg_which_service" to "stop_foreground")
        assertTrue(shadow.isForegroundStopped)

        val capture = FrameCaptureModule.getInstance()
        service.command("arg_which_service" to "value_stop_uxcam")
        // This waits until getInstance no longer returns the object taken before the stop command.
        runWithMainLooper { while (FrameCaptureModule.getInstance() === capture) delay(10) }
    }

    @Test
    fun workerFailsBlankIdsAndKeepsSessionsItCouldNotSend() {
        val wm = WorkManager.getInstance(app)
        // A blank session id is expected to fail the work without any request reaching the server.
        wm.enqueue(OneTimeWorkRequestBuilder<SessionUploadWorker>().setInputData(workDataOf("session_id" to " ")).build())
        assertEquals(listOf(State.FAILED), awaitWork(1))
        assertEquals(0, server.requestCount)

        // The server refuses the first file: the work still succeeds, the session stays queued.
        server.enqueue(MockResponse().setResponseCode(500))
        session("refused", "a", "b")
        CommandHub(0).uploadSession("refused")
        // The blank-id work from before is still listed under the tag, so two works are awaited
        // and the sorted states are [SUCCEEDED, FAILED].
        assertEquals(listOf(State.SUCCEEDED, State.FAILED), awaitWork(2))
        // One request means sending stopped after the refused first file, and b was never tried.
        assertEquals(1, server.requestCount)
        assertTrue(File(app.filesDir, "refused/a").exists())
        assertEquals(listOf("refused"), UploadConfig.instance.value.items)

        // An empty session is skipped: nothing sent, nothing reported.
        session("empty")
        CommandHub(0).uploadSession("empty")
        // The request count stays at 1, so the empty session sent no file.
        assertEquals(listOf(State.SUCCEEDED, State.SUCCEEDED, State.FAILED), awaitWork(3))
        assertEquals(1, server.requestCount)
        assertEquals(listOf("refused"), UploadConfig.instance.value.items)

        // A network error is reported as not finished and queues the session too.
        session("offline", "a")
        // With the server shut down, the upload cannot connect, which is the network error this
        // case needs.
        server.shutdown()
        CommandHub(0).uploadSession("offline")
        // The state of this fourth work is not checked; only the queued items are asserted next.
        awaitWork(4)
        assertEquals(listOf("refused", "offline"), UploadConfig.instance.value.items)
    }

    @Test
    fun processLifecycleObserverTracksBackground() {
        // What androidx.startup's ProcessLifecycleInitializer does when the app starts.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
        // One repository is registered from the main thread and one from another thread; both are
        // expected to see the same background changes.
        val onMain = SessionRepository()
        val fromBackground = SessionRepository()
        ProcessLifecycleInitializer.registerObserver(onMain)
        Thread { ProcessLifecycleInitializer.registerObserver(fromBackground) }.apply { start(); join() }
        // Running the main looper's queued tasks lets the registrations settle before the activity
        // starts.
        shadowOf(Looper.getMainLooper()).idle()

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause().stop()
        // ProcessLifecycleOwner reports ON_STOP only after a 700 ms delay following the last
        // activity stop, so the clock is moved on by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertTrue(onMain.isAppInBackground && fromBackground.isAppInBackground)

        // Start is reported at once, with no delay, so both repositories leave background without
        // idling the looper.
        activity.start()
        assertFalse(onMain.isAppInBackground || fromBackground.isAppInBackground)
    }
}
