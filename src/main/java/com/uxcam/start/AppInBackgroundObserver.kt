package com.uxcam.start

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.uxcam.internals.SessionRepository

/**
 * Observes the process lifecycle and records in the [SessionRepository] whether the app is in the
 * background: after ON_STOP it is, after ON_START it is not.
 */
internal class AppInBackgroundObserver(
    private val sessionRepository: SessionRepository
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> sessionRepository.isAppInBackground = false
            Lifecycle.Event.ON_STOP -> sessionRepository.isAppInBackground = true
            else -> Unit
        }
    }
}
