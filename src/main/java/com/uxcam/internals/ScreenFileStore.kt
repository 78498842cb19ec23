package com.uxcam.internals

import com.uxcam.screenaction.utils.Util
import java.io.File

/**
 * The recorded screens: files in the "screens" folder under the app's files dir.
 */
internal object ScreenFileStore {

    /** The newest screen file, or null when there is none. */
    fun latestScreenFile(): File? =
        File(Util.getCurrentApplicationContext().filesDir, "screens").listFiles()
            ?.filter { it.isFile }
            ?.maxByOrNull { it.lastModified() }
}
