package com.uxcam.screenaction.utils

import android.content.Context

/**
 * Helpers about the running application.
 */
internal object Util {

    /** The app's label, as the launcher shows it. */
    fun getApplicationName(context: Context): String =
        context.packageManager.getApplicationLabel(context.applicationInfo).toString()

    /**
     * The running application, asked of the framework (ActivityThread.currentApplication, not in
     * the public SDK) so that no app code has to hand it over.
     */
    fun getCurrentApplicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
