/*
 * Attaches an AppInBackgroundObserver for a SessionRepository to the process-wide lifecycle,
 * making sure addObserver runs on the main thread as Lifecycle requires. The public entry forwards
 * to a private installer that adds the observer directly when already on the main looper, or posts
 * that work to the main looper otherwise. The direct path logs the lifecycle state and rethrows
 * failures, while the posted path only logs them, since its caller has already returned.
 */
package com.uxcam.start

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.uxcam.internals.Log
import com.uxcam.internals.SessionRepository

/**
 * Has no instances; callers use registerObserver on the companion.
 */
internal class ProcessLifecycleInitializer private constructor() {
    companion object {
        private const val TAG="ProcessLifecycleInit"
        @JvmStatic
        fun registerObserver(sessionRepository: SessionRepository) {
            Installer.attachObserver(sessionRepository)
        }
    }
    private object Installer {
        fun attachObserver(sessionRepository: SessionRepository) {
            val cur = Thread.currentThread().name
            // Comparing loopers, not thread names, is what decides whether addObserver may run
            // right now.
            val isMain = (Looper.myLooper() == Looper.getMainLooper())
            Log.forTag(TAG).d("attachObserver() entered on thread=$cur, alreadyMain=$isMain")

            if (isMain) {
                try {
                    val lifecycleOwner = ProcessLifecycleOwner.get()

                    val lifecycle = lifecycleOwner.lifecycle

                    val observer = AppInBackgroundObserver(sessionRepository)

                    lifecycle.addObserver(observer)
                    Log.forTag(TAG).d("Observer added successfully.")

                    // LifecycleRegistry moves a new observer up to the current state during
                    // addObserver, so this state shows which callbacks have already been
                    // delivered.
                    val stateAfterAdd = lifecycle.currentState
                    if (stateAfterAdd == Lifecycle.State.INITIALIZED) {
                        Log.forTag(TAG).d("Lifecycle state is still INITIALIZED right after add — wait for ON_* callbacks.")
                    } else {
                        Log.forTag(TAG).d("Lifecycle state right after add → $stateAfterAdd")
                    }
                } catch (cause: Exception) {
                    Log.forTag(TAG).d("EXCEPTION while attaching observer on main-path: $cause")
                    throw cause
                }
            } else {
                val main = Looper.getMainLooper()

                try {
                    // The observer is added only later, so registerObserver returns before it
                    // exists; each call adds one more observer, even for the same repository.
                    Handler(main).post {
                        attachObserverOnMainThread(sessionRepository)
                    }
                } catch (cause: Exception) {
                    Log.forTag(TAG).d("EXCEPTION while posting to main thread: $cause")
                    throw cause
                }
            }
        }


        /**
         * Runs from the posted runnable, so exceptions are logged and not rethrown, leaving no
         * observer registered.
         */
        private fun attachObserverOnMainThread(sessionRepository: SessionRepository) {
            try {
                val threadName = Thread.currentThread().name
                val lifecycleOwner = ProcessLifecycleOwner.get()
                val lifecycle = lifecycleOwner.lifecycle
                lifecycle.addObserver(AppInBackgroundObserver(sessionRepository))
                Log.forTag(TAG).d("Observer successfully added on thread=$threadName")
            } catch (t: Exception) {
                Log.forTag(TAG).d("attachObserverOnMainThread failed: $t")
            }
        }

    }
}
