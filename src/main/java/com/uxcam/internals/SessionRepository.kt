package com.uxcam.internals

/**
 * Holds the state of the recording session that the app's lifecycle changes, such as whether the
 * app is in the background.
 */
internal class SessionRepository {
    @Volatile
    var isAppInBackground: Boolean = false
}
